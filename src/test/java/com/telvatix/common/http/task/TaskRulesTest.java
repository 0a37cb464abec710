/*
 * Tests the result codes of AbstractTask and tasks built on it, sending real HTTP through
 * HttpClientFactory's client to StubServers. execute returns an integer code, and getResult is
 * filled only for some codes. Covered are 0 for success, 1 for a failed request, 2 for a body that
 * is not JSON, a code-3 answer that leads to a login with the stored account and one repeat, and
 * the task codes 4, 6 and 23. Later tests follow a login's effects into UserPreferences and the
 * contact tables. PhotoCache's free-space check and ActivityUtil's network check run against
 * Robolectric shadows.
 */
package com.telvatix.common.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvatix.businesscall.Runs;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.MD5;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StubServers;

/** AbstractTask's rules and LoginTask, run against the stand-in server through the hosts setting. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
	private static final String USER = "13800138000";
	/**
	 * The password is sent as its MD5 hash, the same form the preferences store.
	 */
	private static final String PWD = MD5.getMD5String("123456");
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		// Cookies from an earlier login are cleared so each test starts without a session on this
		// client.
		HttpClientFactory.getHttpClient().getCookieStore().clear();
		TeleconferencePreferences.load(context);
	}

	/**
	 * Minimal task that sends no parameters and returns the parsed JSON unchanged, so only
	 * AbstractTask's own handling is under test.
	 */
	private AbstractTask task(String url) {
		return new AbstractTask(context, url) {
			@Override
			public void addRequestParams() {
			}

			@Override
			public Object convertJson(JSONObject o) {
				return o;
			}
		};
	}

	@Test
	public void failingServerGives1AndNonJsonBodyGives2() {
		// A real login first, so the failures below are not about the session.
		assertEquals(0, new LoginTask(USER, PWD, context).execute());
		// Nothing listens on port 1 of localhost, so the connection fails and execute gives 1.
		AbstractTask unreachable = task("http://localhost:1/task/common!doLogin.action");
		assertEquals(1, unreachable.execute());
		AbstractTask notFound = task("/task/nosuch!thing.action");
		assertEquals(1, notFound.execute());
		// The unknown path also gives 1, yet the server logged the request, so 1 covers an
		// answered request as well as a failed connection.
		assertEquals(1, StubServers.received("/task/nosuch!thing.action").size());
		// This page answers with HTML rather than JSON, which gives 2.
		AbstractTask html = task("http://call.company.example/wap/meetingList.html");
		assertEquals(2, html.execute());
		assertNull(unreachable.getResult());
		assertNull(notFound.getResult());
		assertNull(html.getResult());
	}

	@Test
	public void code3LogsInWithTheStoredAccountAndRepeatsOnce() {
		TeleconferencePreferences.setUsername(USER);
		TeleconferencePreferences.setPassword(MD5.getMD5String("wrong"));
		TeleconferencePreferences.save();
		// Counts trace as follows: the wrong-password run sends one group request and one login
		// and stops with the login's 4; the right-password run sends a request, a login and the
		// one repeat, bringing logins to 2 and group requests to 3.
		assertEquals(4, new GetConfGroupTask(context).execute());
		assertEquals(1, StubServers.received(RequestUrl.conferenceGroup).size());

		TeleconferencePreferences.setPassword(PWD);
		TeleconferencePreferences.save();
		assertEquals(0, new GetConfGroupTask(context).execute());
		List<Map<String, List<String>>> logins = StubServers.received(RequestUrl.login);
		assertEquals(2, logins.size());
		// Index 1 is the second login, made with the corrected stored password.
		assertEquals(List.of(USER), logins.get(1).get("username"));
		assertEquals(List.of(PWD), logins.get(1).get("password"));
		assertEquals(3, StubServers.received(RequestUrl.conferenceGroup).size());
	}

	@Test
	public void onlyNormalCodesFillTheResult() {
		RegisterTask taken = register(USER);
		// The first mobile gets code 6 with no result; the second gets 23, and its result holds
		// the server's message text.
		assertEquals(6, taken.execute());
		assertNull(taken.getResult());
		RegisterTask badCode = register("13900000009");
		assertEquals(23, badCode.execute());
		assertEquals("验证码错误或已失效", badCode.getResult());
	}

	private RegisterTask register(String mobile) {
		RegisterTask t = new RegisterTask(context);
		t.setMobile(mobile);
		t.setPassword("654321");
		t.setName("赵六");
		t.setCompanyName("新公司");
		t.setCaptcha("000000");
		return t;
	}

	@Test
	public void loginStoresTheProfileItReceived() {
		assertEquals(4, new LoginTask(USER, MD5.getMD5String("wrong"), context).execute());
		// A refused login leaves the stored profile name empty.
		assertEquals("", UserPreferences.getUserName());

		assertEquals(0, new LoginTask(USER, PWD, context).execute());
		// Each profile field from the login answer lands in UserPreferences; department ids keep
		// their comma-terminated form.
		assertEquals("101", UserPreferences.getUserSid());
		assertEquals("王建国", UserPreferences.getUserName());
		assertEquals(USER, UserPreferences.getMobile());
		assertEquals("1", UserPreferences.getUserOrgId());
		assertEquals("1,2,", UserPreferences.getMyDepartSid());
		assertEquals("星河通讯科技", UserPreferences.getCompanyName());
		assertEquals("admin", UserPreferences.getUserType());
		assertEquals("02155550100", UserPreferences.getEcpPhone());
	}

	@Test
	public void loginThenDirectoryPagedByAnchorFillsTheDb() {
		assertEquals(0, new LoginTask(USER, PWD, context).execute());
		// Anchor 0 starts the directory from the beginning, and 0 is the success code.
		assertEquals(0, ActivityUtil.doGetCorpContact(context, 0, false));

		List<Map<String, List<String>>> pages = StubServers.received(RequestUrl.getcropcontactList);
		assertTrue(pages.size() > 1);
		// The first page is requested without an anchor, and each later anchor must exceed the one
		// before, so paging only moves forward.
		assertNull(pages.get(0).get("anchor"));
		long last = 0;
		for (Map<String, List<String>> page : pages.subList(1, pages.size())) {
			long anchor = Long.parseLong(page.get("anchor").get(0));
			assertTrue(anchor > last);
			last = anchor;
		}
		// The stored anchor ends larger than the last anchor requested.
		assertTrue(TeleconferencePreferences.getCorpContactAnchor() > last);
		assertEquals(5, count(TeleconfProviders.CORP_CONTACT_URI));
		assertEquals(3, count(TeleconfProviders.DEPARTMENT_CONTENT_URI));
		assertEquals("刘芳", new CorpContactDao(context).queryContactDetail("104").getName());
		assertEquals("1,3,", new CorpContactDao(context).queryContactDetail("104").getDepartment());
	}

	@Test
	public void photoCacheSpaceCheckReadsTheFreeSpace() {
		// blocks of 4 KB: 4 GB with 1 GB free, then 1 GB with 1 MB free
		ShadowStatFs.registerStats(PhotoCache.CACHE_DIR_PATH, 1 << 20, 1 << 18, 1 << 18);
		// Gives true with 1 GB free; the same path re-registered with 256 free blocks gives false.
		assertTrue(new PhotoCache().checkCacheSizeOverFlow());
		ShadowStatFs.registerStats(PhotoCache.CACHE_DIR_PATH, 1 << 18, 256, 256);
		assertFalse(new PhotoCache().checkCacheSizeOverFlow());
	}

	@Test
	public void networkCheckOnAWifiOnlyDeviceSeesItsWifi() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No mobile network at all, only a connected Wi-Fi; the check must still report a
		// connection.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(ActivityUtil.checkNetworkInfo(context));
	}

	/**
	 * Counts every row the provider returns for the URI; try-with-resources closes the cursor.
	 */
	private int count(android.net.Uri uri) {
		try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}
}
