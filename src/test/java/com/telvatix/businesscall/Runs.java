package com.telvatix.businesscall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.TeleconfDbHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Lets the app's worker threads and the main looper run until a condition holds. */
public class Runs {
	/**
	 * Drops what the app keeps for the life of its process (the database helpers, the contact
	 * observer), so each test starts as a new process does, on its own fresh files.
	 */
	public static void freshProcess() {
		try {
			TeleconfDbHelper.dbhelper = null;
			for (Field f : new Field[] { ContactDbHelper.class.getDeclaredField("dbhelper"),
					DumpContactObserver.class.getDeclaredField("dumpContactObserver") }) {
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}
}
