/*
 * Covers the settings page opened from the sliding menu and the screens it reaches. These are the
 * recharge, feedback, about and share intents, the contact sync cycle kept in shared preferences,
 * the phone-book upload behind a confirm dialog, the help guide with its skip countdown, and the
 * conference service web tabs. Those tabs carry the login session cookie and log in again when a
 * page asks for it. setUp stores a logged-in user with the guide and the update check suppressed.
 * The static helpers open settings, click a view and return the activity it started, and read the
 * latest toast.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.common.http.task.LoginTask;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.ui.view.CustomViewPager;
import com.telvatix.util.MD5;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.android.ContactsProvider;
import stubs.server.ApiServer;
import stubs.server.StubServers;

/** The settings page (menu row nav_set) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Set in setUp to the application context; used for preferences, the content resolver and the
	 * contact DAO.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		ctx = RuntimeEnvironment.getApplication();
		TeleconferencePreferences.load(ctx);
		TeleconferencePreferences.setUsername("13800138000");
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.setVersionCheckTime(); // no automatic update check at start
		// save writes everything set above, and it must run before any activity is built, since
		// the activities read these values as they start.
		TeleconferencePreferences.save();
	}

	/** MainActivity with the settings page opened from the menu. */
	static MainActivity openSettings() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.nav_set).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the activities that opening the page started on its own, so that click later
		// returns only what its own tap started.
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		return a;
	}

	/**
	 * Taps the view, runs the main looper, and returns the next activity intent started, or null
	 * if the tap started none.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Text of the latest toast, plain or the app's custom one. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		View v = t.getView();
		// A custom toast keeps its text in cus_toast_tip; a plain toast has no view, and its text
		// comes from the shadow.
		return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.cus_toast_tip)).getText().toString();
	}

	@Test
	public void rechargeFeedbackAboutAndShareOpenTheirPages() {
		MainActivity a = openSettings();
		// The recharge page loads a fixed top-up address in its web view, which the assert below
		// compares exactly.
		Intent recharge = click(a, R.id.set_recharge_grp);
		assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
		Activity r = Robolectric.buildActivity(RechargeActivity.class, recharge).setup().get();
		assertEquals("http://waphb.189.cn/rechargesurebank.shtml?doType=self",
				shadowOf((WebView) r.findViewById(R.id.guide_webview)).getLastLoadedUrl());

		assertEquals(FeedBackActivity.class.getName(), click(a, R.id.set_feedback_grp).getComponent().getClassName());

		Intent about = click(a, R.id.set_about_grp);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		Activity ab = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about page shows the version name after its label.
		assertEquals("版本：1.0", ((TextView) ab.findViewById(R.id.version)).getText().toString());

		Intent share = click(a, R.id.set_share_grp);
		// Share goes through a chooser whose wrapped intent is a SEND carrying the app's share
		// text.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.str_share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void syncSettingsStoreTheCycleAndManualTappedAgainSyncsTheDirectory() {
		Intent i = click(openSettings(), R.id.set_update_contact_grp);
		assertEquals(ContactSyncSetting.class.getName(), i.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(ContactSyncSetting.class, i).setup().get();
		s.findViewById(R.id.cont_update_set_monthauto).performClick();
		// Picking the monthly option writes the cycle straight into the officePref file under
		// SyncCycle, with no further step.
		assertEquals("month", ctx.getSharedPreferences("officePref", 0).getString("SyncCycle", null));

		// The first tap on "manual" only selects it.
		s.findViewById(R.id.cont_update_set_manual).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("manual", ctx.getSharedPreferences("officePref", 0).getString("SyncCycle", null));
		// No request has reached the contact list endpoint yet, which shows that the first tap did
		// not sync.
		assertTrue(StubServers.received("/task/contact!list.action").isEmpty());

		// Tapped again, it fetches the company directory.
		s.findViewById(R.id.cont_update_set_manual).performClick();
		Runs.until(() -> "企业通讯录已更新！".equals(toast()));
		assertFalse(StubServers.received("/task/contact!list.action").isEmpty());
		// The sync stored the server directory's entry for this number in the local directory.
		assertEquals("李娜", new CorpContactDao(ctx).getNameByNum("13800138001"));
	}

	@Test
	public void uploadContactsAsksThenSendsThePhoneBook() {
		// Installs a stub contacts provider, so the app's phone-book query returns the two
		// contacts added here.
		ContactsProvider.install();
		// The number is written with a country code, spaces and dashes, and the check below
		// expects plain digits, so the upload must strip them.
		ContactsProvider.add(ctx.getContentResolver(), "张三", "+86 138-0000-1111");
		ContactsProvider.add(ctx.getContentResolver(), "李四", "13900002222");
		MainActivity a = openSettings();
		a.findViewById(R.id.set_upload_contact_grp).performClick();
		// Declining must send nothing; the idle that follows lets any queued work run before the
		// check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "no"
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StubServers.received("/task/contact!doImportMyContact.action").isEmpty());
		a.findViewById(R.id.set_upload_contact_grp).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要上传手机通讯录到云端？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Runs.until(() -> "上传通讯录成功！".equals(toast()));
		// One import entry per phone-book contact, each a map with mobile and name.
		List<Map<String, Object>> sent = ApiServer.imports();
		assertEquals(2, sent.size());
		assertTrue(sent.toString(), sent.toString().contains("mobile=13800001111, name=张三"));
		assertTrue(sent.toString(), sent.toString().contains("mobile=13900002222, name=李四"));
	}

	@Test
	public void helpShowsTheGuideWithSkipAfterTheCountdown() {
		Intent i = click(openSettings(), R.id.set_help_grp);
		assertEquals(ShowGuideActivity.class.getName(), i.getComponent().getClassName());
		// The property has Robolectric run the guide's CountDownTimer on the looper clock, so
		// idleFor below drives it; finally clears the property so later tests are unaffected.
		System.setProperty("robolectric.useRealCountDownTimer", "true");
		try {
			Activity g = Robolectric.buildActivity(ShowGuideActivity.class, i).setup().get();
			CustomViewPager pager = g.findViewById(R.id.pager);
			ImageView skip = g.findViewById(R.id.jumpover_btn);
			// Five guide pages, matched by five page-indicator dots.
			assertEquals(5, pager.getAdapter().getCount());
			assertEquals(5, ((android.view.ViewGroup) g.findViewById(R.id.lead_page_controll_grp)).getChildCount());
			assertEquals(View.GONE, skip.getVisibility());
			g.onBackPressed(); // back is ignored
			assertFalse(g.isFinishing());

			// Three seconds of looper time end the countdown: the timer text hides and the skip
			// button appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(View.GONE, g.findViewById(R.id.timertv).getVisibility());
			assertEquals(View.VISIBLE, skip.getVisibility());
			pager.setCurrentItem(4);
			shadowOf(Looper.getMainLooper()).idle();
			// On the last page the skip button shows the finish image, and on an earlier page it
			// returns to the skip image; clicking it on the last page closes the guide.
			assertEquals(R.drawable.help_finish, shadowOf(skip.getDrawable()).getCreatedFromResId());
			pager.setCurrentItem(1);
			assertEquals(R.drawable.jumpover, shadowOf(skip.getDrawable()).getCreatedFromResId());
			pager.setCurrentItem(4);
			skip.performClick();
			assertTrue(g.isFinishing());
		} finally {
			System.clearProperty("robolectric.useRealCountDownTimer");
		}
	}

	@Test
	public void conferenceServiceTabsLoadWithTheSessionAndBackWalksTheHistory() {
		// The session of the earlier login, held by the app's HTTP client.
		assertEquals(0, new LoginTask("13800138000", MD5.getMD5String("123456"), ctx).execute());
		String session = null;
		// Keeps the value of the last JSESSIONID cookie, or null if the login set none.
		for (Cookie c : HttpClientFactory.getHttpClient().getCookieStore().getCookies()) {
			session = c.getName().equals("JSESSIONID") ? c.getValue() : session;
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.nav_conf_service).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) a.findViewById(R.id.service_webview);
		String wap = "http://call.company.example/wap/meeting!";
		// A 0 entry means no tap: the first pass checks the page loaded when the service page
		// opens, and the later passes tap the call, SMS and conference tabs in turn.
		int[] tabs = { 0, R.id.service_call_rb, R.id.service_sms_rb, R.id.service_conf_rb };
		String[] pages = { "meetingList", "callList", "smsList", "meetingList" };
		for (int t = 0; t < tabs.length; t++) {
			if (tabs[t] != 0) {
				a.findViewById(tabs[t]).performClick();
			}
			String url = wap + pages[t] + ".action";
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			// The web cookie manager holds the same session id as the HTTP client, so the pages
			// load as the logged-in user.
			assertEquals("JSESSIONID=" + session, CookieManager.getInstance().getCookie(url));
			// The shadow web view records a history entry only when told to, so each shown page is
			// pushed for back to walk.
			shadowOf(web).pushEntryToHistory(url); // the page is shown
		}
		// A link inside the page, then back: first the page history, then the menu.
		String detail = "http://call.company.example/wap/meetingDetail?ecpId=1";
		// Calls the client's override hook as a tapped link would; the app then loads the link in
		// the same view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, detail);
		assertEquals(detail, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(detail);
		// The first back returns to the previous page in the history and leaves the menu closed;
		// once there is no page to go back to, back opens the menu instead.
		a.onBackPressed();
		assertEquals(wap + "meetingList.action", web.getUrl());
		assertFalse(a.getSlidingMenu().isMenuShowing());
		a.onBackPressed();
		assertTrue(a.getSlidingMenu().isMenuShowing());

		// A page that asks for a login: the app logs in again off the UI thread, then reloads.
		web.loadUrl("about:blank");
		// Starting the login page makes the client log in again in the background. The last loaded
		// URL stays about:blank at first, and the meeting list reloads only after that login ends.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://call.company.example/wap/login.action", null);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		Runs.until(() -> (wap + "meetingList.action").equals(shadowOf(web).getLastLoadedUrl()));
	}
}
