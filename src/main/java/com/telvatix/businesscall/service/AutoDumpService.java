/*
 * Background service that keeps a contacts-change observer attached to ContactsContract.Data. On
 * each start it also refreshes the corporate contact list once the configured sync cycle has
 * elapsed. onCreate registers the observer and a command receiver. Broadcasts with
 * ACTION_COMMAND_DUMP and a "cmd" extra detach or reattach the observer at runtime, and onDestroy
 * undoes both registrations. The refresh runs on a new thread through run().
 */
package com.telvatix.businesscall.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.telvatix.businesscall.DumpContactObserver;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;

/**
 * Automatic conversion contact service <br>
 * <br>
 */
public class AutoDumpService extends Service implements Runnable {

	/**
	 * Null whenever the observer is not registered; onCreate, the receiver and onDestroy all test
	 * this field to avoid registering twice or unregistering twice.
	 */
	private ContentObserver mDumpContactObserver = null;

	public static String ACTION_COMMAND_DUMP = "com.telvatix.businesscall.dumpservice";
	public static final int CMD_DUMP_STOP = 1;
	public static final int CMD_DUMP_START = 2;

	private CommandReceiver cmdReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		if (mDumpContactObserver == null) {
			mDumpContactObserver = DumpContactObserver.getInst(AutoDumpService.this);
			getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, mDumpContactObserver);
		}
		cmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_COMMAND_DUMP);
		registerReceiver(cmdReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TeleconferencePreferences.load(this.getApplicationContext());
		String synccycle = TeleconferencePreferences.getSyncCycle();
		// Only "month" and "week" can start a refresh; any other cycle value starts no thread.
		// Example: with "week" and a last refresh 8 days ago, 691200000 ms exceeds 604800000 ms,
		// so a refresh thread starts.
		if (synccycle.equals("month")) {
			// 30 days
			long span = 2592000000L;
			if (System.currentTimeMillis() - TeleconferencePreferences.getRefreshContactTime() > span) {
				new Thread(this).start();// 刷新通讯录
			}
		} else if (synccycle.equals("week")) {
			// 7 days
			long span = 604800000L;
			if (System.currentTimeMillis() - TeleconferencePreferences.getRefreshContactTime() > span) {
				new Thread(this).start();// 刷新通讯录
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the observer.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (cmdReceiver != null) {
			unregisterReceiver(cmdReceiver);
		}
		if (mDumpContactObserver != null) {
			getContentResolver().unregisterContentObserver(mDumpContactObserver);
			mDumpContactObserver = null;
		}
		super.onDestroy();
	}

	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "cmd" extra yields -1, which matches neither command and is ignored.
			int cmd = intent.getIntExtra("cmd", -1);
			if (CMD_DUMP_STOP == cmd) {
				if (mDumpContactObserver != null) {
					getContentResolver().unregisterContentObserver(mDumpContactObserver);
					mDumpContactObserver = null;
				}
			} else if (CMD_DUMP_START == cmd) {
				if (mDumpContactObserver == null) {
					mDumpContactObserver = DumpContactObserver.getInst(AutoDumpService.this);
					getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, false, mDumpContactObserver);
					// Calls the observer once right away instead of waiting for the next contacts
					// change after it is reattached.
					mDumpContactObserver.onChange(false);
				}
			}
		}
	}

	@Override
	public void run() {
		// Reads the anchor from preferences, which onStartCommand loads before it starts this
		// thread.
		long anchor = TeleconferencePreferences.getCorpContactAnchor();
		ActivityUtil.doGetCorpContact(getApplicationContext(), anchor, false);

	}

}
