/*
 * Checks the notices page against the push stub server. Notices pushed for the logged-in user
 * appear newest first, and a pull-down gesture on the refreshable view fetches one pushed later.
 * Tapping a row opens the detail screen with that notice's text. setUp resets the process state
 * and the stub servers and stores a logged-in user with the guide turned off, so MainActivity
 * opens directly on its pages.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;
import com.telvatix.ui.view.RefreshableView;
import com.telvatix.util.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PushServer;
import stubs.server.StubServers;

/** The menu's notices page: the server's notices, pull to refresh, a notice's detail. */
@RunWith(RobolectricTestRunner.class)
public class NoticePageTest {
	/**
	 * Both the username stored in setUp and the user the server pushes notices to; the two must
	 * match for the notices to show.
	 */
	private static final String USER = "13800138000";

	@Before
	public void setUp() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		TeleconferencePreferences.load(RuntimeEnvironment.getApplication());
		TeleconferencePreferences.setUsername(USER);
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.save();
	}

	/**
	 * Builds the row view for position i straight from the adapter, so it works whether or not the
	 * ListView has laid that row out.
	 */
	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.conf_notice_item_content)).getText().toString();
	}

	private static void touch(View v, int action, float y) {
		// A single-pointer event at x 10 and the given y, with down time and event time both now;
		// it is recycled after dispatch because MotionEvent objects are pooled.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void noticesPageShowsServerNoticesRefreshesAndOpensDetail() {
		PushServer.push(USER, "s1", "周一上午例会", 1700000000000L);
		PushServer.push(USER, "s2", "周三下午培训", 1700100000000L);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the started-service queue until PushService turns up; the loop body is empty
		// because the condition does the work, and started ends null if the service was never
		// started.
		Intent started;
		while ((started = shadowOf(main).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(PushService.class.getName())) {
		}
		assertNotNull(started);

		main.findViewById(R.id.nav_conf_notice).performClick();
		// The list only exists once the notices fragment is in place, and it fills only after the
		// server replies, so the condition checks both.
		Runs.until(() -> main.findViewById(R.id.conf_notice_list) != null
				&& ((ListView) main.findViewById(R.id.conf_notice_list)).getCount() == 2);
		ListView list = (ListView) main.findViewById(R.id.conf_notice_list);
		// s2 carries the larger timestamp, so it comes first: the list is ordered newest first.
		assertEquals("周三下午培训", row(list, 0));
		assertEquals("周一上午例会", row(list, 1));
		// The page fetched its notices through the SMS listing endpoint of the stub server.
		assertFalse(StubServers.received("/task/sms!doGetMySms.action").isEmpty());

		// a new notice on the server comes in by pulling the list down
		PushServer.push(USER, "s3", "周五年会", 1700200000000L);
		RefreshableView refresh = (RefreshableView) main.findViewById(R.id.conf_notice_refresh);
		// A down, a short move, a long move well past the start and an up at the same spot make
		// the pull-down gesture that triggers a refresh.
		touch(refresh, MotionEvent.ACTION_DOWN, 10);
		touch(refresh, MotionEvent.ACTION_MOVE, 60);
		touch(refresh, MotionEvent.ACTION_MOVE, 1000);
		touch(refresh, MotionEvent.ACTION_UP, 1000);
		Runs.until(() -> list.getCount() == 3);
		assertEquals("周五年会", row(list, 0));

		// The new notice took position 0, so position 1 now holds the notice that was first before
		// the refresh.
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NoticeDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail activity is built from the captured intent, so its extras decide which notice
		// text appears.
		Activity detail = Robolectric.buildActivity(NoticeDetailActivity.class, open).setup().get();
		assertEquals("周三下午培训", ((TextView) detail.findViewById(R.id.notice_detail_content)).getText().toString());
	}
}
