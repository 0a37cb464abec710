/*
 * Drives the conference screens end to end under Robolectric. Each test starts from a logged-in
 * account whose company directory and phone book are already loaded, opens MainActivity, taps
 * through pages, dialogs and started activities, and then checks both what the user sees and what
 * the API server recorded. The helpers read rows through the list adapters' cursors, click views
 * directly and drain the main looper after each click, so posted work is done before the next
 * assertion. Runs.until polls for results that come later, such as toasts and list refreshes, and
 * local records are read back from the telegroup table through its provider.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.adapter.ContactAdapter2;
import com.telvatix.businesscall.adapter.RecentAdapter;
import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.common.http.task.CreateConfGroupTask;
import com.telvatix.common.http.task.LoginTask;
import com.telvatix.common.http.task.OrderConferenceTask;
import com.telvatix.common.http.task.TeleConferenceTask;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.MD5;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.android.CallLogProvider;
import stubs.android.ContactsProvider;
import stubs.server.ApiServer;
import stubs.server.StubServers;

/** The conference jobs, each run from its screen against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobsTest {
	/**
	 * The logged-in account. Its number is the one people() gives 王建国, which is why that name is
	 * the entry the conference page keeps ticked.
	 */
	private static final String USER = "13800138000";
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Clears both databases, installs a phone book holding one contact and an empty call log, and
	 * logs in with the MD5 of the password. It then stores the account as logged in with the guide
	 * off, copies the phone contacts and fetches the company directory from anchor 0. The login
	 * and the fetch are asserted to return 0, so a failing setup fails here and not inside a
	 * test's page checks.
	 */
	@Before
	public void loggedInWithDirectory() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		TeleconferencePreferences.load(ctx);
		TeleconfDbHelper.clearData(TeleconfDbHelper.getWritableInst(ctx));
		ContactDbHelper.getInst(ctx).delete("contact", null, null);
		ContactsProvider.install();
		ContactsProvider.add(ctx.getContentResolver(), "赵敏", "13900000001");
		CallLogProvider.install();
		String md5 = MD5.getMD5String("123456");
		assertEquals(0, new LoginTask(USER, md5, ctx).execute());
		TeleconferencePreferences.setUsername(USER);
		TeleconferencePreferences.setPassword(md5);
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.setVersionCheckTime();
		TeleconferencePreferences.setCorpContactAnchor(0);
		TeleconferencePreferences.save();
		new DumpContacts(ctx).dump();
		assertEquals(0, ActivityUtil.doGetCorpContact(ctx, 0, true));
	}

	// ---- helpers ----

	private static String toast() {
		// Returns null when no toast has been shown since the last ShadowToast.reset, so callers
		// comparing it with the expected text simply keep waiting.
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		// The app's custom toast puts its text in a TextView with id cus_toast_tip; a toast
		// without that view falls back to the plain toast text.
		TextView custom = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.cus_toast_tip);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private void waitToast(String text) {
		// Polls until the latest toast reads exactly this text. An earlier toast with the same
		// text also satisfies it, which is why some tests reset ShadowToast first.
		Runs.until(() -> text.equals(toast()));
	}

	private void waitToast(int res) {
		waitToast(ctx.getString(res));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity main() {
		// setup() runs the activity through create, start and resume. The wait then holds until
		// the conference list has more rows than the recent-contacts row alone, meaning the
		// contacts have loaded.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Runs.until(() -> teleconf(a).getListView().getCount() > 1);
		return a;
	}

	private static Fragment content(MainActivity a) {
		// The current page lives in content_frame. Callers cast it to the fragment they expect, so
		// a wrong page fails with a ClassCastException.
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static TeleConferenceFragment teleconf(MainActivity a) {
		return (TeleConferenceFragment) content(a);
	}

	private static void nav(MainActivity a, int row) {
		// Clicks a row of the side menu in menu_frame and drains the looper, so the page swap is
		// done before the caller reads content().
		a.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(row).performClick();
		idle();
	}

	/** Taps the row of a list whose cursor holds the name in column 1 (0 for the recent lists). */
	private static void tapName(ListView list, int column, String name) {
		// The adapter count bounds the loop and the cursor is repositioned for each row, so only
		// the first row whose column matches is tapped. No match is an assertion failure naming
		// the row.
		Cursor c = cursor(list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			c.moveToPosition(i);
			if (name.equals(c.getString(column))) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Cursor cursor(ListView list) {
		ListAdapter ad = list.getAdapter();
		// The lists use either the support or the framework CursorAdapter; any other adapter type
		// fails the cast.
		return ad instanceof android.support.v4.widget.CursorAdapter
				? ((android.support.v4.widget.CursorAdapter) ad).getCursor()
				: ((android.widget.CursorAdapter) ad).getCursor();
	}

	private static void tap(ListView list, int pos) {
		// Builds the row view fresh instead of using a laid-out child, and passes the position as
		// the item id. The looper is drained so the click's posted work is done on return.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	private static String text(ListView list, int pos, int id) {
		// Reads a field of a freshly built row view, so it sees the adapter's current data whether
		// or not the list has been laid out.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog d) {
		// Clicks the positive button of an alert, date or time dialog, then drains the looper so
		// its listener has run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView dialogList() {
		// The row options of the list pages come up in a dialog holding list_dialog_list; this
		// returns that list from the most recent dialog.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_list);
	}

	/** Taps an option of the row dialog the list's row pos opens. */
	private static void rowOption(ListView list, int pos, int option) {
		// Tapping the row opens its options dialog and the option is then tapped by position, so
		// option numbers follow the order of that dialog's list.
		tap(list, pos);
		tap(dialogList(), option);
	}

	/** The names in the page's selection grid. */
	private static List<String> selected(MainActivity a) {
		List<String> names = new ArrayList<>();
		// Each grid item is a SelectContact. The names come back in grid order, which the tests
		// compare exactly.
		ListAdapter grid = ((GridView) a.findViewById(R.id.telconf_select_members_grid)).getAdapter();
		for (int i = 0; i < grid.getCount(); i++) {
			names.add(((SelectContact) grid.getItem(i)).getName());
		}
		return names;
	}

	private Cursor telegroup(String where) {
		// Queries the telegroup table through its provider URI with a raw selection string;
		// callers close the cursor with try-with-resources.
		return ctx.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, null, where, null, null);
	}

	private static SelectContact person(String sid, String name, String num) {
		SelectContact c = SelectContact.createSelectContact();
		c.setCorpContactSid(sid);
		c.setName(name);
		c.setNum(num);
		c.setUserType("member");
		return c;
	}

	private static ArrayList<SelectContact> people() {
		// The first entry has the logged-in number, so any conference made from this list includes
		// the user. The three together give the three-participant counts the tests expect.
		ArrayList<SelectContact> l = new ArrayList<>();
		l.add(person("101", "王建国", "13800138000"));
		l.add(person("102", "李娜", "13800138001"));
		l.add(person("103", "张伟", "13800138002"));
		return l;
	}

	private static Activity started(Activity from, Class<? extends Activity> cls) {
		// Takes the next activity intent started from this activity, checks its target class, and
		// brings that activity up with the same intent so its extras reach it.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	// ---- jobs ----

	@Test
	public void conferencePageMergesSearchesAndOpensRecent() {
		// The same number is logged once plain and once with the +86 prefix, one second apart.
		CallLogProvider.add(ctx.getContentResolver(), "13911112222", "快递", Calls.INCOMING_TYPE, System.currentTimeMillis());
		CallLogProvider.add(ctx.getContentResolver(), "+8613911112222", "快递", Calls.INCOMING_TYPE, System.currentTimeMillis() - 1000);
		TeleGroupDao dao = new TeleGroupDao(ctx);
		// A single entry with a null sid for 刘芳, and below it a record with meetid E9 holding two
		// members; with the call log these fill the recent list.
		dao.insert(person(null, "刘芳", "13800138003"));
		ArrayList<SelectContact> met = new ArrayList<>(people().subList(1, 3));
		dao.insert("E9", met);
		MainActivity a = main();
		ListView list = teleconf(a).getListView();

		// Recent row first, then company and phone book together, by pinyin; the own entry ticked.
		List<String> names = new ArrayList<>();
		// Column 1 of the merged cursor is the display name. 陈磊 is not among the inserted people
		// and comes from the fetched directory, while 赵敏 comes from the phone book.
		Cursor c = cursor(list);
		for (int i = 0; i < list.getCount(); i++) {
			c.moveToPosition(i);
			names.add(c.getString(1));
		}
		assertEquals(List.of("最近联系人", "陈磊", "李娜", "刘芳", "王建国", "张伟", "赵敏"), names);
		// Only the user's own entry is preselected when the page opens.
		assertEquals(List.of("王建国"), selected(a));

		EditText search = (EditText) a.findViewById(R.id.telconf_srch_edit);
		// The search box takes focus before typing, and the row count is polled after each change
		// because the list updates after the text does.
		search.requestFocus();
		search.setText("9426"); // T9 of "zhang" and "zhao"
		Runs.until(() -> list.getCount() == 2);
		assertEquals("张伟", text(list, 0, R.id.cont_item_name));
		assertEquals("赵敏", text(list, 1, R.id.cont_item_name));
		search.setText("李");
		// A Chinese character matches by name, leaving one row.
		Runs.until(() -> list.getCount() == 1 && "李娜".equals(text(list, 0, R.id.cont_item_name)));
		search.setText("0138003"); // a number: its match plus the number itself
		Runs.until(() -> list.getCount() == 2);
		assertEquals("刘芳", text(list, 0, R.id.cont_item_name));
		// The number row shows the typed text as its name.
		assertEquals("0138003", text(list, 1, R.id.cont_item_name));
		search.setText("");
		// Clearing the search brings back all seven rows, the recent row included.
		Runs.until(() -> list.getCount() == 7);

		// The recent list: the phone's call log (its two calls of one number shown once), the app's
		// own call and its past conference.
		tap(list, 0);
		// Tapping row 0 swaps the list's adapter to RecentAdapter. Its first row leads back to the
		// contacts, leaving three entries below it.
		assertTrue(list.getAdapter() instanceof RecentAdapter);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("返回通讯录", text(list, 0, R.id.cont_item_name));
		// Column 0 holds the name in the recent cursor; tapping the courier entry adds it to the
		// selection.
		tapName(list, 0, "快递");
		Cursor r = cursor(list);
		// Rows 1 to 3 are scanned for a 0 in column 4 and only those rows are tapped. The
		// selection asserted next shows that this adds 李娜 and 张伟 from the E9 record but not 刘芳.
		for (int i = 1; i < 4; i++) {
			r.moveToPosition(i);
			if (r.getInt(4) == 0)
				tap(list, i); // the conference ticks all its members
		}
		// The order is the order of ticking: the own entry, then the courier, then the two
		// members.
		assertEquals(List.of("王建国", "快递", "李娜", "张伟"), selected(a));
		// Tapping the back row restores the contacts adapter.
		tap(list, 0);
		assertTrue(list.getAdapter() instanceof ContactAdapter2);
		// The own entry cannot be removed from the selection grid.
		((GridView) a.findViewById(R.id.telconf_select_members_grid)).performItemClick(null, 0, 0);
		idle();
		// Clicking grid position 0, the own entry, leaves it selected.
		assertTrue(selected(a).contains("王建国"));
	}

	@Test
	public void callOnePerson() {
		MainActivity a = main();
		// With only the own entry selected, start and book refuse with the same toast. The toast
		// is reset in between so the second check sees a new one.
		a.findViewById(R.id.telconf_start_btn).performClick();
		assertEquals(ctx.getString(R.string.str_select_telconf_member), toast());
		ShadowToast.reset();
		a.findViewById(R.id.telconf_order_btn).performClick();
		assertEquals(ctx.getString(R.string.str_select_telconf_member), toast());

		// With one other person selected, start makes a direct call instead of a conference.
		tapName(teleconf(a).getListView(), 1, "李娜");
		a.findViewById(R.id.telconf_start_btn).performClick();
		waitToast("呼叫成功，准备接听电话");
		assertEquals("13800138001", ApiServer.calls().get(0).get("mobile"));
		// A direct call is stored locally with meetType 2 and the callee as username.
		try (Cursor c = telegroup("meetType=2")) {
			assertTrue(c.moveToFirst());
			assertEquals("李娜", c.getString(c.getColumnIndex("username")));
		}
		// After the call the selection goes back to the own entry and the start button is usable
		// again.
		assertEquals(List.of("王建国"), selected(a));
		assertTrue(a.findViewById(R.id.telconf_start_btn).isEnabled());
	}

	@Test
	public void startConferenceAndShareMinutes() {
		MainActivity a = main();
		// Two picks plus the own entry make the three participants asserted below.
		tapName(teleconf(a).getListView(), 1, "李娜");
		tapName(teleconf(a).getListView(), 1, "赵敏");
		a.findViewById(R.id.telconf_start_btn).performClick();
		waitToast(R.string.str_telconf_success);
		Map<String, Object> meeting = ApiServer.meetings().get(0);
		String ecpId = (String) meeting.get("ecpId");
		assertEquals(3, ((List<?>) meeting.get("participants")).size());
		// The local record uses the server's ecpId as its meetid, with one meetType 0 row per
		// participant.
		try (Cursor c = telegroup("meetType=0 AND meetid='" + ecpId + "'")) {
			assertEquals(3, c.getCount());
		}
		assertEquals(List.of("王建国"), selected(a));

		// Eight seconds of main-looper time bring up the prompt asking whether to edit the meeting
		// minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否要编辑会议纪要？", shadowOf(ask).getMessage().toString());
		// Accepting opens a second alert whose view is the EditText for the minutes.
		press(ask);
		idle();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(edit).getView()).setText("决定下周发布");
		press(edit);
		waitToast("分享会议纪要成功");
		// The shared minutes are stored on the server's meeting, and their title starts with the
		// user's name and a space.
		Map<?, ?> minutes = (Map<?, ?>) ((List<?>) ApiServer.meetings().get(0).get("minutes")).get(0);
		assertEquals("决定下周发布", minutes.get("content"));
		assertTrue(((String) minutes.get("title")).startsWith("王建国 "));

		// Leaving the page before the prompt is due drops the prompt.
		tapName(teleconf(a).getListView(), 1, "李娜");
		// The same conference again, but the history page is opened before the delay runs out.
		tapName(teleconf(a).getListView(), 1, "赵敏");
		// Reset so the wait sees this conference's toast and not the first one.
		ShadowToast.reset();
		a.findViewById(R.id.telconf_start_btn).performClick();
		waitToast(R.string.str_telconf_success);
		nav(a, R.id.nav_his_conf);
		// The latest dialog is captured before the delay. If it is still the latest after eight
		// seconds, no prompt was shown.
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void bookConference() {
		MainActivity a = main();
		tapName(teleconf(a).getListView(), 1, "李娜");
		tapName(teleconf(a).getListView(), 1, "张伟");
		a.findViewById(R.id.telconf_order_btn).performClick();
		// The book button starts OrderConferenceActivity with the selection, and the test builds
		// it from that intent.
		OrderConferenceActivity order = (OrderConferenceActivity) started(a, OrderConferenceActivity.class);
		EditText date = (EditText) order.findViewById(R.id.order_conf_pickdate_et);
		EditText time = (EditText) order.findViewById(R.id.order_conf_picktime_et);
		View send = order.findViewById(R.id.order_conf_sendnotice_btn);

		// Sending with no date and time is refused.
		send.performClick();
		assertEquals("请先选择日期和时间", toast());
		Calendar now = Calendar.getInstance();
		time.performClick();
		TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes since midnight: 10:30 gives 630, and one minute earlier, 629, is 10:29, a past
		// time today. At 00:00 there is no earlier time today, so the check is skipped.
		int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (minuteOfDay > 0) { // a past time today is refused
			tp.updateTime((minuteOfDay - 1) / 60, (minuteOfDay - 1) % 60);
			press(tp);
			assertEquals("预约时间不能小于当前时间", toast());
			// The refused time leaves the field empty.
			assertEquals("", time.getText().toString());
		}
		date.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(dp);
		assertEquals("预约日期不能小于今日", toast());
		date.performClick();
		dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Yesterday plus two days is tomorrow, so the date is accepted, and so is the time 9:05
		// whatever the current hour.
		day.add(Calendar.DAY_OF_MONTH, 2);
		dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(dp);
		time.performClick();
		tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		tp.updateTime(9, 5);
		press(tp);
		// The minutes are written with two digits and the hour without padding.
		assertEquals("9:05", time.getText().toString());
		// With the date cleared, opening the time picker asks for a date first.
		date.setText("");
		time.performClick();
		assertEquals("请先选择日期", toast());
		// The date is typed back in as year-month-day; Calendar.MONTH is zero-based, hence the +1.
		date.setText(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH));

		((EditText) order.findViewById(R.id.order_conf_subject_et)).setText("周会");
		send.performClick();
		waitToast(R.string.str_order_success);
		// A successful booking finishes the order screen.
		assertTrue(order.isFinishing());
		Map<String, Object> booking = ApiServer.bookings().get(0);
		assertEquals("周会", booking.get("title"));
		// The expected booking time is tomorrow at 09:05:00.000 local time, in milliseconds.
		day.set(Calendar.HOUR_OF_DAY, 9);
		day.set(Calendar.MINUTE, 5);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(day.getTimeInMillis(), booking.get("time"));
		assertEquals(3, ((List<?>) booking.get("participants")).size());
		// Local booking rows use meetType 1, the subject as groupname and the server's meetingId,
		// with one row per participant.
		try (Cursor c = telegroup("meetType=1 AND groupname='周会' AND meetid='" + booking.get("meetingId") + "'")) {
			assertEquals(3, c.getCount());
		}
		// Back on the main page, the selection returns to the own entry.
		Runs.until(() -> selected(a).equals(List.of("王建国")));
	}

	@Test
	public void bookingsPage() {
		// One day (86400000 ms) ahead, so the booking counts as upcoming.
		long soon = System.currentTimeMillis() + 86400000L;
		// Booked straight through the task; its result is the server's meeting id.
		OrderConferenceTask booked = new OrderConferenceTask(ctx, "周会", soon, people());
		assertEquals(0, booked.execute());
		String meetid = (String) booked.getResult();
		TeleGroupDao dao = new TeleGroupDao(ctx);
		dao.insert(meetid, "周会", soon, people());
		// A booking one day in the past, which the page leaves out, so only one row is expected.
		dao.insert("M-old", "上周例会", System.currentTimeMillis() - 86400000L, people());
		MainActivity a = main();
		nav(a, R.id.nav_order_conf);
		ListView list = ((android.support.v4.app.ListFragment) content(a)).getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("周会", text(list, 0, R.id.conf_recitem_title));

		rowOption(list, 0, 1); // members
		assertEquals(3, dialogList().getAdapter().getCount());

		rowOption(list, 0, 3); // rename: an empty name is refused
		Dialog edit = ShadowDialog.getLatestDialog();
		// Pressing OK with the field still empty shows the cannot-be-empty toast.
		edit.findViewById(R.id.et_dialog_okbtn).performClick();
		assertEquals(ctx.getString(R.string.str_input_cannot_be_null), toast());
		((EditText) edit.findViewById(R.id.et_dialog_detail)).setText("产品周会");
		edit.findViewById(R.id.et_dialog_okbtn).performClick();
		// The new title shows once the list refreshes.
		Runs.until(() -> "产品周会".equals(text(list, 0, R.id.conf_recitem_title)));

		rowOption(list, 0, 2); // add members
		Activity add = started(a, AddMemberActivity.class);
		ListView picker = (ListView) add.findViewById(R.id.add_member_list);
		tapName(picker, 1, "刘芳");
		add.findViewById(R.id.add_member_finish).performClick();
		waitToast(R.string.str_invite_contact_success);
		assertTrue(add.isFinishing());
		// Adding 刘芳 to the three booked people gives four, and the request names the booking by
		// its meetid.
		assertEquals(4, ((List<?>) ApiServer.bookings().get(0).get("participants")).size());
		assertEquals(meetid, StubServers.received("/task/meeting!doAddParticipants.action").get(0).get("conferenceIdentifier").get(0));

		rowOption(list, 0, 0); // cancel
		waitToast(R.string.str_cancel_order_success);
		// Cancel removes the booking on the server and its row from the page.
		assertEquals(0, ApiServer.bookings().size());
		Runs.until(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void historyPage() {
		// A conference held through the task and recorded locally under its ecpId gives the page
		// its one row.
		TeleConferenceTask held = new TeleConferenceTask(ctx, people());
		assertEquals(0, held.execute());
		String ecpId = (String) held.getResult();
		new TeleGroupDao(ctx).insert(ecpId, people());
		MainActivity a = main();
		nav(a, R.id.nav_his_conf);
		assertEquals(ctx.getString(R.string.str_history_conference), ((TextView) a.findViewById(R.id.main_title_view)).getText().toString());
		ListView list = ((android.support.v4.app.ListFragment) content(a)).getListView();
		assertEquals(1, list.getAdapter().getCount());

		// Counts the login requests so far, to check that the report makes exactly one more.
		int logins = StubServers.received("/task/common!doLogin.action").size();
		rowOption(list, 0, 0); // report
		Activity report = started(a, ConfrenceReportActivity.class);
		WebView web = (WebView) report.findViewById(R.id.report_webview);
		String url = "http://call.company.example/wap/meetingDetail?ecpId=" + ecpId;
		// The report screen loads the meeting detail page for this ecpId after a fresh login,
		// whose session cookie is set for that URL.
		Runs.until(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(logins + 1, StubServers.received("/task/common!doLogin.action").size());
		assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID="));

		rowOption(list, 0, 1); // restart
		Activity again = started(a, AddMemberActivity.class);
		// Finishing without changes restarts the conference with the same three people as a second
		// meeting.
		again.findViewById(R.id.add_member_finish).performClick();
		waitToast(R.string.str_telconf_success);
		assertTrue(again.isFinishing());
		assertEquals(2, ApiServer.meetings().size());
		assertEquals(3, ((List<?>) ApiServer.meetings().get(1).get("participants")).size());

		rowOption(list, 0, 2); // members
		assertEquals(3, dialogList().getAdapter().getCount());

		rowOption(list, 0, 3); // rename
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.et_dialog_detail)).setText("复盘会");
		edit.findViewById(R.id.et_dialog_okbtn).performClick();
		Runs.until(() -> "复盘会".equals(text(list, 0, R.id.conf_recitem_title)));

		rowOption(list, 0, 4); // delete
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_okbtn).performClick();
		// Confirming the delete dialog empties the list and removes every local row of that
		// meeting.
		Runs.until(() -> list.getAdapter().getCount() == 0);
		try (Cursor c = telegroup("meetid='" + ecpId + "'")) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void groupsPage() {
		MainActivity a = main();
		nav(a, R.id.nav_conf_group);
		ConferenceGroupFragment page = (ConferenceGroupFragment) content(a);
		// The empty list refreshes by itself; the header tells when it is done.
		TextView header = (TextView) a.findViewById(R.id.refresh_header_description);
		// One group-list request plus the header back at its pull-to-refresh text mean the
		// automatic refresh has finished.
		Runs.until(() -> StubServers.received("/task/meeting!doGetMeetingGroup.action").size() == 1
				&& ctx.getString(R.string.str_pull_to_refresh).equals(header.getText().toString()));
		ListView list = page.getListView();

		// "new": pick people, name the group; the list refreshes with it.
		a.findViewById(R.id.confgroup_new_btn).performClick();
		// The new button starts AddMemberActivity for a result, labelled createGroup. The test
		// builds it through a controller so it can destroy it later.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("createGroup", i.getStringExtra("fragment_label"));
		ActivityController<AddMemberActivity> adding = Robolectric.buildActivity(AddMemberActivity.class, i).setup();
		Activity add = adding.get();
		ListView picker = (ListView) add.findViewById(R.id.add_member_list);
		tapName(picker, 1, "李娜");
		tapName(picker, 1, "张伟");
		tap(picker, 0); // the recent calls, and back
		// The recent cursor is kept to check that it is closed once the picker is destroyed, even
		// after the list moved back to contacts.
		Cursor recent = cursor(picker);
		tap(picker, 0);
		((EditText) add.findViewById(R.id.add_member_srch_edit)).setText("张");
		// The search text does not drop the picks: the group is still made with the own entry and
		// both people.
		add.findViewById(R.id.add_member_finish).performClick();
		// Finish asks for the group name in an alert whose view is an EditText.
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("项目组");
		press(name);
		waitToast("创建会议组成功");
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Destroying the picker must close both cursors it opened.
		adding.pause().stop().destroy();
		assertTrue(recent.isClosed());
		assertTrue(cursor(picker).isClosed());
		// The result is handed back to MainActivity by hand, and the test then waits for the group
		// list to show the new group.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		Runs.until(() -> list.getAdapter().getCount() == 1);
		assertEquals("项目组", text(list, 0, R.id.conf_group_title));
		assertEquals(3, ((List<?>) ApiServer.groups().get(0).get("members")).size());

		// A group made elsewhere shows after pulling the list down.
		assertEquals(0, new CreateConfGroupTask(ctx, "销售组", people()).execute());
		// A group is created on the server outside the page; the drag below is how the page learns
		// of it.
		View pull = a.findViewById(R.id.listContainer);
		long t = SystemClock.uptimeMillis();
		// The gesture presses near the top, drags to y 200 and then 900 over 150 ms, and releases,
		// making an 890-pixel pull.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 900, 0));
		Runs.until(() -> list.getAdapter().getCount() == 2);

		assertEquals("销售组", text(list, 0, R.id.conf_group_title)); // by name

		// Row 1 is 项目组 once the list is ordered by name. Its first option starts that group's
		// conference with the three members.
		rowOption(list, 1, 0); // start the group's conference
		waitToast(R.string.str_telconf_success);
		assertEquals(3, ((List<?>) ApiServer.meetings().get(0).get("participants")).size());

		rowOption(list, 1, 2); // members
		assertEquals(3, dialogList().getAdapter().getCount());

		// Deleting row 1 leaves 销售组 as the server's first group.
		rowOption(list, 1, 3); // delete
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_okbtn).performClick();
		waitToast("删除会议组成功!");
		assertEquals("销售组", ApiServer.groups().get(0).get("name"));
		Runs.until(() -> list.getAdapter().getCount() == 1);

		rowOption(list, 0, 1); // edit: the conference page with the group's members selected
		Runs.until(() -> content(a) instanceof TeleConferenceFragment && teleconf(a).getListView().getCount() > 1);
		// The selection matches people() in order, own number first.
		assertEquals(List.of("王建国", "李娜", "张伟"), selected(a));
	}

	@Test
	public void groupOfOneOtherCallsThatMember() {
		// A group of 李娜 alone, without the user's own number.
		ArrayList<SelectContact> one = new ArrayList<>(people().subList(1, 2));
		assertEquals(0, new CreateConfGroupTask(ctx, "二人组", one).execute());
		MainActivity a = main();
		nav(a, R.id.nav_conf_group);
		ListView list = ((ConferenceGroupFragment) content(a)).getListView();
		Runs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		rowOption(list, 0, 1); // edit: the member, then the own entry
		Runs.until(() -> content(a) instanceof TeleConferenceFragment && teleconf(a).getListView().getCount() > 1);
		assertEquals(List.of("李娜", "王建国"), selected(a));
		// With one person besides the user, start places a direct call to that person, as on the
		// conference page.
		a.findViewById(R.id.telconf_start_btn).performClick();
		waitToast("呼叫成功，准备接听电话");
		assertEquals("13800138001", ApiServer.calls().get(0).get("mobile"));
	}
}
