/*
 * Sends a group text message end to end against the stub API server. A user is logged in through
 * preferences, and the directory page is opened first so the local directory gets filled. On the
 * SMS page, the test checks that the send button follows the text field and that sending without
 * recipients only shows a toast. It then checks that, after two contacts are picked, one send
 * posts a single message with both numbers and empties the text field and the chosen grid.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.MD5;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import stubs.server.StubServers;

/** Group SMS from its menu page. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgJobTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs only what is already due on the main looper, without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(ListView l, String name) {
		// Forces an exact 480 by 4000 layout so that the rows looked for exist as children, since
		// the list creates children only for rows that fit.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 4000);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (DirectoryJobsTest.texts(l.getChildAt(i)).contains(name)) {
				// Children are counted from the first visible row, so the adapter position is that
				// offset plus i.
				int pos = l.getFirstVisiblePosition() + i;
				l.performItemClick(l.getChildAt(i), pos, l.getAdapter().getItemId(pos));
				idle();
				return;
			}
		}
		// Reached only when no laid-out row contains the name.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void groupSmsSendsTextToPickedNumbersAndClearsThePage() {
		StubServers.start();
		StubServers.reset();
		Runs.freshProcess();
		TeleconferencePreferences.load(context);
		TeleconferencePreferences.setUsername("13800138000");
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.save();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The directory page fills the local directory the picker lists.
		a.findViewById(R.id.nav_ent_contact).performClick();
		// Waits for the directory-updated toast; until the sync finishes, the picker below has no
		// contacts to list.
		Runs.until(() -> "企业通讯录已更新！".equals(DirectoryJobsTest.toast()));

		a.findViewById(R.id.nav_telesms).performClick();
		idle();
		View send = a.findViewById(R.id.chatting_send_btn);
		EditText text = (EditText) a.findViewById(R.id.chatting_content_et);
		// With an empty text field the send button is disabled, and typing enables it.
		assertFalse(send.isEnabled());
		text.setText("明天九点开会");
		assertTrue(send.isEnabled());

		// No recipient yet.
		send.performClick();
		idle();
		assertEquals(context.getString(R.string.str_select_telconf_member), ShadowToast.getTextOfLatestToast());
		// The refused send posted nothing to the server.
		assertTrue(ApiServer.sms().isEmpty());

		ListView list = (ListView) a.findViewById(android.R.id.list);
		pick(list, "李娜");
		pick(list, "刘芳");
		GridView chosen = (GridView) a.findViewById(R.id.select_members_grid);
		// Two picks give two entries in the chosen grid. Clearing the text disables send even with
		// recipients chosen, so the button follows the text alone.
		assertEquals(2, chosen.getAdapter().getCount());
		text.setText("");
		assertFalse(send.isEnabled());
		text.setText("明天九点开会");

		// Clearing earlier toasts makes the latest toast the one produced by this send.
		ShadowToast.reset();
		send.performClick();
		Runs.until(() -> context.getString(R.string.str_send_success).equals(DirectoryJobsTest.toast()));
		List<Map<String, Object>> sms = ApiServer.sms();
		assertEquals(1, sms.size());
		assertEquals("明天九点开会", sms.get(0).get("content"));
		// The numbers arrive in pick order and belong to the two contacts picked from the
		// directory.
		assertEquals(List.of("13800138001", "13800138003"), sms.get(0).get("mobiles"));
		assertEquals("", text.getText().toString());
		assertFalse(send.isEnabled());
		assertEquals(0, chosen.getAdapter().getCount());
	}
}
