/*
 * Tests AutoDumpService, which copies the device phone book into contact.db and, when its cycle is
 * due, syncs the company directory, and the services started on the boot broadcast. setUp gives
 * every test a stored login and a manual sync cycle. The phone book comes from ContactsProvider
 * and the directory from StubServers. Results are read from contact.db through mirrored, from
 * StubServers' request log, and from the services Robolectric recorded as started.
 */
package com.telvatix.businesscall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.telvatix.businesscall.Runs;
import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;
import com.telvatix.util.MD5;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.android.ContactsProvider;
import stubs.server.StubServers;

/** AutoDumpService and AutoStartReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Directory list path; an empty request log for it means no directory sync ran.
	 */
	private static final String DIRECTORY = "/task/contact!list.action";
	private Application app;

	@Before
	public void setUp() throws Exception {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		app = RuntimeEnvironment.getApplication();
		TeleconferencePreferences.load(app);
		TeleconferencePreferences.setUsername("13800138000");
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		// The manual cycle keeps directory sync off unless a test changes it.
		TeleconferencePreferences.setSyncCycle("manual");
		TeleconferencePreferences.save();
	}

	/** The contact.db numbers stored under a name, comma-joined. */
	private String mirrored(String name) {
		Cursor c = ContactDbHelper.getInst(app).query("contact", new String[] { "phonenumber" }, "displayname=?",
				new String[] { name }, null, null, "phonenumber");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			// A comma goes only before the second and later numbers.
			b.append(b.length() == 0 ? "" : ",").append(c.getString(0));
		}
		c.close();
		return b.toString();
	}

	@Test
	public void autoDumpMirrorsThePhoneBookUnlessDoneAndAgainOnChanges() {
		ContactsProvider.install();
		ContactsProvider.add(app.getContentResolver(), "张三", "+86 138-0000-1111", "010-6000 2222");
		TeleconferencePreferences.setDumpContactFinish(false); // the last mirror did not finish
		TeleconferencePreferences.save();
		// The copy finishes later than startCommand returns, so the results below are polled.
		Robolectric.buildService(AutoDumpService.class).create().startCommand(0, 1);
		// Spaces, dashes and the +86 prefix are gone from the stored numbers: +86 138-0000-1111
		// becomes 13800001111 and 010-6000 2222 becomes 01060002222, joined in sorted order.
		Runs.until(() -> "01060002222,13800001111".equals(mirrored("张三")));
		Runs.until(() -> TeleconferencePreferences.isDumpContactFinish());

		// No new startCommand: this contact's row can appear only because the running service
		// reacts to phone book changes.
		long lisi = ContactsProvider.add(app.getContentResolver(), "李四", "13900003333");
		Runs.until(() -> "13900003333".equals(mirrored("李四")));
		// Adding a contact must leave the rows already copied as they were.
		assertEquals("01060002222,13800001111", mirrored("张三"));
		// Removing all of a contact's numbers removes its mirrored rows.
		app.getContentResolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(lisi), Phone.CONTENT_ITEM_TYPE });
		Runs.until(() -> mirrored("李四").isEmpty());
		assertTrue(StubServers.received(DIRECTORY).isEmpty()); // manual cycle: no directory sync
	}

	@Test
	public void autoDumpSyncsTheDirectoryWhenTheCycleHasRunOut() {
		// Eight days: 8 * 24 * 3600 * 1000 = 691,200,000 ms, more than a week but less than a
		// month.
		long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
		TeleconferencePreferences.setSyncCycle("month");
		TeleconferencePreferences.setRefreshContactTime(eightDaysAgo);
		TeleconferencePreferences.save();
		Robolectric.buildService(AutoDumpService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// With a month cycle eight days is not yet due, so one idle of the main looper followed by
		// an empty request log is enough.
		assertTrue(StubServers.received(DIRECTORY).isEmpty());

		TeleconferencePreferences.setSyncCycle("week");
		TeleconferencePreferences.save();
		// The same refresh time is overdue for a week cycle; the sync stamps a newer refresh time,
		// which is what the wait watches.
		Robolectric.buildService(AutoDumpService.class).create().startCommand(0, 2);
		Runs.until(() -> TeleconferencePreferences.getRefreshContactTime() > eightDaysAgo);
		assertTrue(!StubServers.received(DIRECTORY).isEmpty());
		// A synced directory entry is readable through CorpContactDao by its number.
		assertEquals("张伟", new CorpContactDao(app).getNameByNum("13800138002"));
	}

	@Test
	public void bootStartsTheServicesAndPushOnlyWithAStoredLogin() {
		TeleconferencePreferences.setHasLogin(false);
		TeleconferencePreferences.save();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AutoDumpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Without a login only AutoDumpService starts: there is no second started service.
		assertNull(shadowOf(app).getNextStartedService());

		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.save();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AutoDumpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With a login the same broadcast starts AutoDumpService and then PushService, in that
		// order.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
