/*
 * Tests PushService against the push server from StubServers in five cases: the boot broadcast
 * starting it, its login and notice fetch, a pushed notice stored, notified and opened, a
 * broadcast for another user, and a refused login. setUp stores a login and copies System.out into
 * log, since the push threads report some outcomes only by printing. workerReads inspects thread
 * stacks to tell when the worker is waiting for data. tearDown destroys the service, joins the
 * PushIo threads and waits for the server to drop the user, so the next test starts without a live
 * session.
 */
package com.telvatix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telvatix.businesscall.Runs;
import com.telvatix.businesscall.NoticeDetailActivity;
import com.telvatix.businesscall.R;
import com.telvatix.businesscall.database.ConfNoticeDao;
import com.telvatix.businesscall.service.AutoDumpService;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.DateUtil;
import com.telvatix.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.PushServer;
import stubs.server.StubServers;

/** The push connection: login, notice fetch, pushed notices, a refused login, pushes for another user. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {
	private static final String USER = "13800138000";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConfNoticeDao dao = new ConfNoticeDao(app);
	/**
	 * Kept so setUp can echo into it and tearDown can restore it.
	 */
	private final PrintStream stdout = System.out;
	/** What the push threads print: the only trace of a refused login or a keepAlive answer. */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private ServiceController<PushService> service;

	@Before
	public void setUp() {
		Runs.freshProcess();
		// Only println(String) is overridden: each such line is captured in log, with autoflush
		// on, and still printed to the console.
		System.setOut(new PrintStream(log, true) {
			@Override
			public void println(String x) {
				super.println(x);
				stdout.println(x);
			}
		});
		StubServers.start();
		StubServers.reset();
		// Correct password by default; the refused-login test overwrites it.
		login("123456");
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			// The service is destroyed before the PushIo threads are joined, each for up to 10 s.
			service.destroy();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("PushIo")) {
				t.join(10000);
			}
		}
		// The real stdout comes back only after the threads have had time to stop printing.
		System.setOut(stdout);
		// Waiting for the server to drop the user keeps one test's connection from being counted
		// as the next test's login.
		Runs.until(() -> !PushServer.loggedIn(USER));
	}

	private void login(String password) {
		TeleconferencePreferences.load(app);
		TeleconferencePreferences.setUsername(USER);
		TeleconferencePreferences.setPassword(MD5.getMD5String(password));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.save();
	}

	/** The worker has done its notice fetch and waits for packs. */
	private static boolean workerReads() {
		// True when a thread named PushIoWorker has readDataPack anywhere on its stack, which the
		// tests take as the point where its notice fetch is over and it waits for packs.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				if (t.getKey().getName().equals("PushIoWorker") && f.getMethodName().equals("readDataPack")) {
					return true;
				}
			}
		}
		return false;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void bootStartsPushServiceWhichLogsInAndFetchesNotices() {
		// Given to the server before the service exists; the test then expects it in the database
		// together with a request to the notice-fetch path.
		PushServer.push(USER, "n1", "周五下午三点开会", 1700000000000L);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AutoDumpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());

		// The Intent the boot receiver started is passed to buildService, and startCommand follows
		// create as a system start would.
		service = Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
		Runs.until(() -> PushServer.loggedIn(USER) && workerReads());
		assertEquals("周五下午三点开会", dao.query_by_sid("n1").getNotice());
		assertEquals(1700000000000L, dao.query_by_sid("n1").getDate());
		// -1 is the default, so any positive value means the fetch stamped its time.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("updated_at1", -1) > 0);
		assertFalse(StubServers.received("/task/sms!doGetMySms.action").isEmpty());
		// the first keepAlive goes out after 5 s and the stand-in echoes it
		Runs.until(() -> log.toString().contains(USER + " recv alive msg"));
	}

	@Test
	public void pushedNoticeIsStoredNotifiedAndOpensItsDetail() throws Exception {
		// fetched a minute ago: the worker does not fetch, so the row can only come from the push
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("updated_at1", System.currentTimeMillis() - 60000).commit();
		service = Robolectric.buildService(PushService.class).create();
		Runs.until(() -> PushServer.loggedIn(USER) && workerReads());
		// Pushed only once the worker is reading, so the notice travels over the live connection.
		assertEquals(1, PushServer.push(USER, "n42", "会议改到下午四点", 1700000000000L));

		Runs.until(() -> shadowOf(notifications()).getNotification(1) != null);
		assertEquals("会议改到下午四点", dao.query_by_sid("n42").getNotice());
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals(app.getString(R.string.str_conference_notice), shadowOf(n).getContentTitle().toString());
		assertEquals("会议改到下午四点", shadowOf(n).getContentText().toString());
		// No fetch request: the row came from the push alone, as the recent updated_at1 intended.
		assertTrue(StubServers.received("/task/sms!doGetMySms.action").isEmpty());

		// Sending the notification's PendingIntent records an activity start; that Intent then
		// builds the detail page, which must show the notice text and its formatted time.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NoticeDetailActivity.class.getName(), open.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
		assertEquals("会议改到下午四点",
				((TextView) detail.findViewById(R.id.notice_detail_content)).getText().toString());
		assertEquals(DateUtil.getDateString(1700000000000L),
				((TextView) detail.findViewById(R.id.notice_detail_time)).getText().toString());
	}

	@Test
	public void pushForAnotherUserIsIgnored() {
		Intent intent = new Intent("com.telvatix.push.ecp").setPackage(app.getPackageName());
		intent.putExtra("username", "13900000000");
		// The payload is a complete sms notice, so only the username differs from an accepted
		// push.
		intent.putExtra("data", "{\"type\":\"sms\",\"app\":\"ecp\",\"data\":{\"id\":\"n7\",\"content\":\"别人的通知\",\"time\":1}}");
		// A registered receiver is confirmed first, so the empty results below mean the push was
		// ignored, not that nothing received it.
		assertTrue(shadowOf(app).hasReceiverForIntent(intent));
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dao.query_by_sid("n7"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void refusedLoginLeavesTheServiceRunningAndNotLoggedIn() {
		// A different password, so the server refuses the login.
		login("654321");
		service = Robolectric.buildService(PushService.class).create();
		// one connection, answered {"result":false}, then the 3 min pause before the next try
		Runs.until(() -> log.toString().contains("connector fail"));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence; for example "xAyA" split on "A" gives x, y and an empty piece, 3 - 1 = 2,
		// and exactly one here means no second connection began within the wait.
		assertEquals(1, log.toString().split("connected with server", -1).length - 1);
		assertFalse(PushServer.loggedIn(USER));
		// The connector thread is still alive after the refusal, so the service keeps going rather
		// than stopping.
		assertNotNull(ConnectorThread.instance());
		assertTrue(ConnectorThread.instance().isAlive());
	}
}
