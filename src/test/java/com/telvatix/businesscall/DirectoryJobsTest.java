/*
 * Exercises the company directory page, its search, its quick-action popup and row call buttons,
 * the phone-contacts call page and the photo cache, all through MainActivity under Robolectric.
 * Setup only stores a logged-in account in the preferences; the first visit to the directory syncs
 * it from the server, and the tests wait for that by its toast. Lists are measured and laid out
 * before reading so their visible child rows exist, and rows are found by the joined text of their
 * TextViews. Results are checked against toasts, the clipboard, started intents, the telegroup
 * table and the requests the API server recorded.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.database.DepartmentDao;
import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.entity.Department;
import com.telvatix.image.load.PhotoCache;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.android.ContactsProvider;
import stubs.server.ApiServer;
import stubs.server.StubServers;

/** Company directory, its quick actions and call buttons, and the phone-contacts page. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {
	/**
	 * Path of the directory fetch request, counted to tell whether a sync went to the server.
	 */
	private static final String LIST = "/task/contact!list.action";
	private final Context context = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	/**
	 * No login request is made here: the account is marked logged in with the MD5 password stored,
	 * and the activity is created straight away, before any directory data exists.
	 */
	@Before
	public void logIn() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		TeleconferencePreferences.load(context);
		TeleconferencePreferences.setUsername("13800138000");
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.save();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the page of a menu row; the directory syncs first when the DB has no organisation. */
	private void menu(int row) {
		// Reset first so a toast from the previous step is not mistaken for this page's.
		ShadowToast.reset();
		activity.findViewById(row).performClick();
		idle();
	}

	private void openSyncedDirectory() {
		menu(R.id.nav_ent_contact);
		// The sync toast is the sign the directory has been fetched and stored.
		Runs.until(() -> "企业通讯录已更新！".equals(toast()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the latest toast, plain or the app's custom one. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		TextView tip = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.cus_toast_tip);
		return tip != null ? tip.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private String header() {
		return ((TextView) activity.findViewById(R.id.cont_corp_org)).getText().toString();
	}

	private ListView list(int id) {
		ListView l = (ListView) activity.findViewById(id);
		// A 480 by 4000 pixel layout is tall enough for the lists in these tests to show every
		// row. Without layout, getChildCount would be 0.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 4000);
		return l;
	}

	/** Taps the row whose name (or text) contains the label, as the user does. */
	private View tap(ListView l, String label) {
		// Only laid-out children are searched, and the adapter position is the first visible
		// position plus the child index.
		for (int i = 0; i < l.getChildCount(); i++) {
			View row = l.getChildAt(i);
			if (texts(row).contains(label)) {
				int pos = l.getFirstVisiblePosition() + i;
				l.performItemClick(row, pos, l.getAdapter().getItemId(pos));
				idle();
				return row;
			}
		}
		throw new AssertionError("no row " + label + " in " + l.getChildCount() + " rows");
	}

	static String texts(View v) {
		// Each TextView contributes its text plus a '|' separator in depth-first order, so a row
		// reads like name|number|.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** Clicks the quick-action item with this label in the popup. */
	private void action(String label) {
		// The quick-action popup is a separate window, so the search runs over every root view the
		// window manager holds and not only the activity's own tree.
		for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager())).getViews()) {
			// The label's TextView sits inside the clickable item, hence the click on its parent.
			View item = find(root, label);
			if (item != null) {
				((View) item.getParent()).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + label);
	}

	private static View find(View v, String label) {
		// Matches only views with the qa_actionItem_name id, which are cast to TextView.
		if (v.getId() == R.id.qa_actionItem_name && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static List<Map<String, Object>> callsTo(String mobile) {
		// The calls the API server recorded to this mobile number, in order.
		return ApiServer.calls().stream().filter(c -> mobile.equals(c.get("mobile"))).toList();
	}

	@Test
	public void directoryOpensAtMyDepartmentAndWalksUpAndDown() {
		openSyncedDirectory();
		// The first visit fetched the directory and opened at the organisation root, which lists
		// two departments.
		assertFalse(StubServers.received(LIST).isEmpty());
		assertEquals("星河通讯科技(0)", header());
		assertEquals(2, list(R.id.cont_corp_list).getChildCount());

		// Opened again, the page shows the user's own department.
		menu(R.id.nav_ent_contact);
		// The count in brackets is the department's staff, and the own department shows the back
		// button.
		assertEquals("研发部(3)", header());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cont_corp_back_superiors).getVisibility());
		assertTrue(texts(list(R.id.cont_corp_list)).contains("李娜"));

		// A department the server listed without staff or children.
		Department empty = new Department();
		// A child of root id 1, with its ids written as comma-ended paths.
		empty.setServer_id("1,4,");
		empty.setName("行政部");
		empty.setParent_id("1,");
		new DepartmentDao(context).put(empty);

		// Back from the own department returns to the root, where the refresh icon shows instead
		// of the back button.
		activity.onBackPressed();
		idle();
		assertEquals("星河通讯科技(0)", header());
		assertEquals(View.GONE, activity.findViewById(R.id.cont_corp_back_superiors).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cont_corp_updatecont).getVisibility());

		tap(list(R.id.cont_corp_list), "行政部");
		// An empty department is not opened: a toast shows and the header stays at the root.
		assertEquals(context.getString(R.string.str_no_staff_department), toast());
		assertEquals("星河通讯科技(0)", header());

		tap(list(R.id.cont_corp_list), "市场部");
		assertEquals("市场部(2)", header());
		// Staff rows show name and number together.
		assertTrue(texts(list(R.id.cont_corp_list)).contains("刘芳|13800138003"));
		activity.findViewById(R.id.cont_corp_back_superiors).performClick();
		idle();
		assertEquals("星河通讯科技(0)", header());

		// The refresh icon at the root syncs again.
		int before = StubServers.received(LIST).size();
		ShadowToast.reset();
		activity.findViewById(R.id.cont_corp_updatecont).performClick();
		Runs.until(() -> "企业通讯录已更新！".equals(toast()));
		assertTrue(StubServers.received(LIST).size() > before);
		assertEquals("星河通讯科技(0)", header());
	}

	@Test
	public void searchFindsByNamePinyinT9AndNumberWithHighlight() {
		openSyncedDirectory();
		EditText srch = (EditText) activity.findViewById(R.id.cont_corp_srch_edit);
		srch.requestFocus();
		// Each input (a character, pinyin, T9 digits or part of a number) must leave exactly one
		// row. The input is the assertion message, so a failure names it.
		String[][] cases = { { "张", "张伟" }, { "zhang", "张伟" }, { "9426", "张伟" }, { "8003", "刘芳" } };
		for (String[] c : cases) {
			srch.setText(c[0]);
			idle();
			ListView l = list(R.id.cont_corp_list);
			assertEquals(c[0], 1, l.getChildCount());
			assertTrue(c[0], texts(l).contains(c[1]));
		}
		// The name and the number show the typed text in red.
		srch.setText("张");
		idle();
		TextView name = (TextView) list(R.id.cont_corp_list).getChildAt(0).findViewById(R.id.corp_cont_item_name);
		// One foreground colour span starting on the first character marks the matched name.
		assertEquals(1, ((Spanned) name.getText()).getSpans(0, 1, ForegroundColorSpan.class).length);
		srch.setText("8003");
		idle();
		TextView num = (TextView) list(R.id.cont_corp_list).getChildAt(0).findViewById(R.id.corp_cont_item_number);
		Spanned s = (Spanned) num.getText();
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		// Only the matched digits of the number are coloured.
		assertEquals("8003", s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());

		// A whole name holding a space is highlighted whole; the row of someone without a number,
		// reused for someone with one, shows the call button again.
		TeleconfDbHelper.getWritableInst(context).execSQL(
				"update corp_contact set displayname=?, mobile=null where server_id=?", new Object[] { "张 伟", "103" });
		// The row for server id 103 now has a spaced name and no mobile.
		srch.setText("张 伟");
		idle();
		s = (Spanned) ((TextView) list(R.id.cont_corp_list).getChildAt(0).findViewById(R.id.corp_cont_item_name)).getText();
		spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals("张 伟", s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());
		srch.setText("w"); // 王建国, then 张 伟
		idle();
		ListView l = list(R.id.cont_corp_list);
		// Builds row 0 reusing the view made for row 1, the number-less 张 伟, as the list would on
		// scroll.
		View row = l.getAdapter().getView(0, l.getAdapter().getView(1, null, l), l);
		assertEquals(View.VISIBLE, row.findViewById(R.id.corp_cont_item_call_btn).getVisibility());

		// The clear button brings the department list back.
		activity.findViewById(R.id.cont_corp_srch_clear).performClick();
		idle();
		// Two rows again: the root's departments.
		assertEquals(2, list(R.id.cont_corp_list).getChildCount());
	}

	@Test
	public void quickActionsCallCopyAndAddToPhoneBook() {
		openSyncedDirectory();
		// The second visit opens the own department, where 李娜 and 张伟 are listed.
		menu(R.id.nav_ent_contact);
		ListView l = list(R.id.cont_corp_list);

		tap(l, "李娜");
		// Tapping a row opens the popup, and start call places a direct call.
		action(context.getString(R.string.str_start_call));
		Runs.until(() -> "呼叫成功，准备接听电话".equals(toast()));
		assertEquals(1, callsTo("13800138001").size());
		// The call is logged with meetType 2, like a call from the conference page.
		Cursor c = TeleconfDbHelper.getReadableInst(context).rawQuery(
				"select username from telegroup where meetType=2", null);
		assertTrue(c.moveToFirst());
		assertEquals("李娜", c.getString(0));
		c.close();

		tap(l, "张伟");
		action(context.getString(R.string.str_action_copynum));
		assertEquals("已将号码复制到剪贴板", toast());
		ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("13800138002", cb.getPrimaryClip().getItemAt(0).getText().toString());

		tap(l, "张伟");
		action(context.getString(R.string.str_action_addtomobile));
		// Add to phone book hands the contact to the system as an insert-or-edit intent carrying
		// name, phone, email and the mobile type.
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("张伟", add.getStringExtra("name"));
		assertEquals("13800138002", add.getStringExtra("phone"));
		assertEquals("zhangwei@xinghe.example", add.getStringExtra("email"));
		assertEquals(Phone.TYPE_MOBILE, add.getIntExtra("phone_type", -1));
	}

	@Test
	public void rowCallButtonsTellTheUserTheResult() {
		openSyncedDirectory();
		menu(R.id.nav_ent_contact);
		ShadowToast.reset();
		// The row's own call button is clicked without tapping the row, so no popup opens; its
		// toast differs from the quick action's.
		View row = tapless(list(R.id.cont_corp_list), "李娜");
		row.findViewById(R.id.corp_cont_item_call_btn).performClick();
		Runs.until(() -> "正在发起呼叫，请等待！".equals(toast()));
		assertEquals(1, callsTo("13800138001").size());

		// The call button of a search row.
		EditText srch = (EditText) activity.findViewById(R.id.cont_corp_srch_edit);
		srch.setText("刘");
		idle();
		ShadowToast.reset();
		tapless(list(R.id.cont_corp_list), "刘芳").findViewById(R.id.corp_cont_item_call_btn).performClick();
		Runs.until(() -> "正在发起呼叫，请等待！".equals(toast()));
		assertEquals(1, callsTo("13800138003").size());

		// A refused call: the session is gone and the stored password no longer works.
		TeleconferencePreferences.setPassword(MD5.getMD5String("wrong"));
		TeleconferencePreferences.save();
		com.telvatix.common.http.HttpClientFactory.getHttpClient().getCookieStore().clear();
		ShadowToast.reset();
		tapless(list(R.id.cont_corp_list), "刘芳").findViewById(R.id.corp_cont_item_call_btn).performClick();
		// The failure toast starts with a fixed prefix and no call reaches the server, so the
		// count stays at 1.
		Runs.until(() -> toast() != null && toast().startsWith("发起呼叫失败！"));
		assertEquals(1, callsTo("13800138003").size());
		// Restores the correct password in the preferences.
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.save();
	}

	/**
	 * Like tap, but only returns the matching visible row and leaves clicks to the caller.
	 */
	private static View tapless(ListView l, String label) {
		for (int i = 0; i < l.getChildCount(); i++) {
			if (texts(l.getChildAt(i)).contains(label)) {
				return l.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void phoneContactsPageCallsTheTappedContact() {
		ContactsProvider.install();
		// Stored with spaces in the number; the call request asserted below carries the digits
		// only.
		ContactsProvider.add(context.getContentResolver(), "赵敏", "139 1234 5678");
		new DumpContacts(context).dump();
		openSyncedDirectory();

		menu(R.id.nav_telecall);
		assertEquals(context.getString(R.string.str_tele_call),
				((TextView) activity.findViewById(R.id.main_title_view)).getText().toString());
		// On this page a tap on a contact calls it directly.
		tap(list(R.id.telconf_cont_list), "赵敏");
		Runs.until(() -> "呼叫成功，准备接听电话".equals(toast()));
		assertEquals(1, callsTo("13912345678").size());
	}

	@Test
	public void photoWrittenThroughTheDownloadCacheIsShownWithoutARequest() {
		// The stand-in serves no images, so the photo is written where GetPhotoTask caches its
		// downloads and the directory row must find it there.
		String url = "http://call.example/photo/102.png";
		// A 4 by 4 PNG, so the width check below proves the row shows this bitmap.
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// doCache must return a positive value for the store to count as done.
		assertTrue(new PhotoCache().doCache(url, "userPhoto", png.toByteArray()) > 0);

		openSyncedDirectory();
		TeleconfDbHelper.getWritableInst(context).execSQL(
				"update corp_contact set photourl=? where server_id=?", new Object[] { url, "102" });
		// Reopening the directory rebuilds the rows with 李娜's new photo URL.
		menu(R.id.nav_ent_contact);
		ImageView photo = (ImageView) tapless(list(R.id.cont_corp_list), "李娜").findViewById(R.id.corp_cont_item_photo);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// Drained so that any request the row queued would have been made before checking that
		// none reached the server.
		idle();
		assertTrue(StubServers.received("/photo/102.png").isEmpty());
	}

	@Test
	public void photoCacheOverflowsOnlyPastItsOwn20Mb() throws Exception {
		ShadowStatFs.registerStats(PhotoCache.CACHE_DIR_PATH, 1 << 18, 1 << 18, 1 << 18); // a 1 GB volume
		PhotoCache cache = new PhotoCache();
		// On that volume caching is allowed, and an empty cache is under its limit.
		assertTrue(cache.checkCanCache("userPhoto"));
		assertFalse(cache.checkCacheSizeOverFlow());
		File big = new File(PhotoCache.CACHE_DIR_PATH + "userPhoto/big.png");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 21 << 20 bytes is 22,020,096, that is 21 MB, one past the 20 MB limit.
			f.setLength(21 << 20);
		}
		assertTrue(cache.checkCacheSizeOverFlow());
		// Removed so the file does not stay in the cache directory.
		big.delete();
	}

	@Test
	public void photoRequestsGoOnAfterOneFails() {
		openSyncedDirectory();
		// the space in 李娜's URL makes her request fail in the loader; 张伟's comes after it
		String set = "update corp_contact set photourl=? where server_id=?";
		TeleconfDbHelper.getWritableInst(context).execSQL(set, new Object[] { "http://call.example/photo/1 02.png", "102" });
		TeleconfDbHelper.getWritableInst(context).execSQL(set, new Object[] { "http://call.example/photo/103.png", "103" });
		menu(R.id.nav_ent_contact);
		// Laying the list out builds the rows, which starts their photo loads.
		list(R.id.cont_corp_list);
		// Passes once 张伟's photo request reaches the server.
		Runs.until(() -> !StubServers.received("/photo/103.png").isEmpty());
	}
}
