/*
 * Drives the account screens end to end under Robolectric: each test builds a real activity, types
 * into its fields key by key, clicks, then checks the toast, the next started activity, the
 * requests the stub servers received and what TeleconferencePreferences holds. setUp gives each
 * test a fresh process state, started and reset stub servers and a stub phone book. The helpers
 * chain: loginForm fills the form, logIn also clicks and builds the MainActivity that
 * LoginActivity started, and later steps act on that activity. Because the work behind a click can
 * finish later, expectToast and started wait through Runs.until instead of checking once.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;
import com.telvatix.util.MD5;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.android.ContactsProvider;
import stubs.server.ApiServer;
import stubs.server.StubServers;

/** Log in, register, recover and change a password, switch account: each from its screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * USER with password 123456 is the account that logs in successfully throughout; LOGIN is the
	 * path whose received parameters the tests read.
	 */
	private static final String USER = "13800138000", LOGIN = "/task/common!doLogin.action";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The tests read StubServers.received from index 0, so received(LOGIN).get(0) must be the
		// current test's own first login, which depends on the state this setUp leaves.
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		ContactsProvider.install();
	}

	/** Types key by key, so the fields' watchers see each character. */
	private static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		// Clearing first makes the typed text replace the field's content rather than extend it.
		e.setText("");
		for (char c : text.toCharArray())
			e.append(String.valueOf(c));
	}

	private static void click(Activity a, int id) {
		// Without the reset a stale toast could satisfy the next check: logInRefusals expects
		// str_input_cannot_be_null twice in a row, and the second check would pass on the first
		// toast.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	/** The latest toast's text, plain or the app's custom view. */
	private static String toast() {
		if (ShadowToast.getLatestToast() == null)
			return null;
		// A toast built with a custom view has no plain text, so the text is read from its
		// R.id.cus_toast_tip view instead.
		String t = ShadowToast.getTextOfLatestToast();
		return t != null ? t : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.cus_toast_tip)).getText().toString();
	}

	private void expectToast(Object expected) {
		// An Integer is taken as a string resource id and resolved through the application;
		// anything else must be a String.
		String text = expected instanceof Integer ? app.getString((Integer) expected) : (String) expected;
		try {
			Runs.until(() -> text.equals(toast()));
		} catch (AssertionError e) {
			// Reached only when the wait gives up; comparing once more fails with both the
			// expected and the actual toast text in the message.
			assertEquals(text, toast());
		}
	}

	private static Intent started(Activity a, Class<?> cls) {
		Runs.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		// peek only looks, while getNextStartedActivity takes the intent off the queue, so a
		// second started call waits for a newer start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static LoginActivity loginForm(String account, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_account_et, account);
		type(a, R.id.login_pwd_et, pwd);
		return a;
	}

	/** Logs in through LoginActivity and opens the MainActivity it starts. */
	private static MainActivity logIn(String account, String pwd) {
		LoginActivity a = loginForm(account, pwd);
		click(a, R.id.login_do_btn);
		// The MainActivity is built from the very intent LoginActivity started, so it gets the
		// same extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(a, MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Every further start is drained here so that a later started(main, ...) sees only starts
		// made after login; otherwise it would find the guide and fail on the class check.
		while (shadowOf(main).getNextStartedActivity() != null)
			; // the first-run guide
		return main;
	}

	private int count(android.net.Uri uri) {
		// The cursor is closed by try-with-resources; a null cursor would fail here with a
		// NullPointerException.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void logInImportsPhoneBookSyncsDirectoryAndShowsCompany() {
		// This phone-book entry should be copied into the ContactDbHelper table by the login,
		// which is checked below.
		ContactsProvider.add(app.getContentResolver(), "赵六", "13900001111");
		MainActivity main = logIn(USER, "123456");

		Map<String, List<String>> sent = StubServers.received(LOGIN).get(0);
		// The server receives the MD5 hex of the typed password, never the plain text, and the
		// same hash is what gets stored.
		assertEquals(MD5.getMD5String("123456"), sent.get("password").get(0));
		TeleconferencePreferences.load(app);
		assertEquals(USER, TeleconferencePreferences.getUsername());
		assertEquals(MD5.getMD5String("123456"), TeleconferencePreferences.getPassword());
		assertTrue(TeleconferencePreferences.isHasLogin());
		assertTrue(TeleconferencePreferences.getImportContact());
		try (Cursor c = ContactDbHelper.getInst(app).query(ContactDbHelper.TABLE_NAME, null, "phonenumber=?",
				new String[] { "13900001111" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("赵六", c.getString(c.getColumnIndex(ContactDbHelper.DB_NAME_COLUMN_NAME)));
		}
		List<Map<String, List<String>>> pages = StubServers.received("/task/contact!list.action");
		// The directory arrives in several pages: the first request carries isInit=true and the
		// last carries a positive anchor.
		assertTrue(pages.size() > 1); // paged by anchor
		assertEquals(List.of("true"), pages.get(0).get("isInit"));
		assertTrue(Long.parseLong(pages.get(pages.size() - 1).get("anchor").get(0)) > 0);
		// Five corporate contacts, three departments and the company name are what the stub
		// server's directory holds for USER.
		assertEquals(5, count(TeleconfProviders.CORP_CONTACT_URI));
		assertEquals(3, count(TeleconfProviders.DEPARTMENT_CONTENT_URI));
		assertEquals("星河通讯科技", ((TextView) main.findViewById(R.id.nav_companyname)).getText().toString());
	}

	@Test
	public void logInRefusals() {
		LoginActivity a = loginForm("", "123456");
		click(a, R.id.login_do_btn);
		expectToast(R.string.str_input_cannot_be_null);
		type(a, R.id.login_account_et, USER);
		type(a, R.id.login_pwd_et, "");
		click(a, R.id.login_do_btn);
		expectToast(R.string.str_input_cannot_be_null);

		type(a, R.id.login_pwd_et, "654321");
		click(a, R.id.login_do_btn);
		expectToast(R.string.str_login_account_pwd_error);
		type(a, R.id.login_account_et, "13911112222");
		type(a, R.id.login_pwd_et, "123456");
		click(a, R.id.login_do_btn);
		expectToast(R.string.str_user_not_exist);

		DefaultHttpClient client = HttpClientFactory.getHttpClient();
		// Every request through the shared client now fails with an IOException, as if offline.
		HttpRequestInterceptor offline = (request, context) -> {
			throw new IOException("offline");
		};
		client.addRequestInterceptor(offline);
		try {
			type(a, R.id.login_account_et, USER);
			click(a, R.id.login_do_btn);
			expectToast(R.string.str_check_network_link);
		} finally {
			// Removed in finally so later tests keep a working client even if the expected toast
			// never shows.
			client.removeRequestInterceptorByClass(offline.getClass());
		}
		// None of the refused attempts marked a login or started an activity.
		assertFalse(TeleconferencePreferences.isHasLogin());
		assertTrue(shadowOf(a).getNextStartedActivity() == null);

		// the account field takes only 0-9, a-z, A-Z, @ and .
		type(a, R.id.login_account_et, "");
		// Appending is not a click, so the toast is reset here by hand before the filter's toast
		// is expected.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.login_account_et)).append("a1#");
		// '#' is dropped as it is typed while 'a' and '1' stay.
		assertEquals("a1", ((EditText) a.findViewById(R.id.login_account_et)).getText().toString());
		expectToast(R.string.str_digitchar_filter);
	}

	@Test
	public void leavingTheFormWhileLoggingInGoesNoFurther() throws Exception {
		ContactsProvider.add(app.getContentResolver(), "赵六", "13900001111");
		LoginActivity a = loginForm(USER, "123456");
		click(a, R.id.login_do_btn);
		// Cancelling the progress dialog and finishing the form happen while the login is still in
		// flight.
		ShadowDialog.getLatestDialog().cancel();
		a.finish();
		Runs.until(TeleconferencePreferences::getImportContact); // the login thread's last step
		// The sleep and the idle give whatever the login thread posts time to reach and run on the
		// main looper before the checks.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TeleconferencePreferences.isHasLogin());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void ssoLogsInWithTheGivenHash() {
		Intent sso = new Intent(app, LoginActivity.class).putExtra("sso", true).putExtra("username", USER)
				.putExtra("passwd", MD5.getMD5String("123456"));
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, sso).setup().get();
		started(a, MainActivity.class);
		// The hash passed in the intent is sent as is and stored as is, not hashed a second time.
		assertEquals(MD5.getMD5String("123456"), StubServers.received(LOGIN).get(0).get("password").get(0));
		TeleconferencePreferences.load(app);
		assertEquals(MD5.getMD5String("123456"), TeleconferencePreferences.getPassword());
		assertTrue(TeleconferencePreferences.isHasLogin());
	}

	@Test
	public void registerThenLogIn() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Button send = (Button) reg.findViewById(R.id.register_sendcode_btn);
		type(reg, R.id.mobile_et, "13912345678");
		click(reg, R.id.register_sendcode_btn);
		expectToast("验证码已通过短信发送给您，请注意查收！");
		// After sending, the button stays disabled and shows a seconds countdown.
		assertFalse(send.isEnabled());
		assertTrue(send.getText().toString().matches("\\d+秒后重新获取"));
		// Advancing the main looper's clock by 61 seconds lets the countdown end and the button
		// come back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(send.isEnabled());

		// lastCaptcha gives the code the stub server issued to this number.
		type(reg, R.id.register_code_et, ApiServer.lastCaptcha("13912345678"));
		click(reg, R.id.reigster_next_step_btn);
		Intent next = started(reg, RegisterInfoActivity.class);
		assertEquals("13912345678", next.getStringExtra("mobile"));
		RegisterInfoActivity info = Robolectric.buildActivity(RegisterInfoActivity.class, next).setup().get();
		type(info, R.id.name_et, "周七");
		type(info, R.id.pwd_et, "abc123");
		type(info, R.id.company_et, "云帆公司");
		click(info, R.id.reigster_ok_btn);
		expectToast("注册成功！");
		assertTrue(info.isFinishing());
		assertTrue(reg.isFinishing());
		assertEquals("云帆公司", ApiServer.account("13912345678").get("orgName"));

		MainActivity main = logIn("13912345678", "abc123");
		assertEquals("云帆公司", ((TextView) main.findViewById(R.id.nav_companyname)).getText().toString());
	}

	@Test
	public void registerRefusals() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.register_sendcode_btn);
		expectToast(R.string.str_getback_error1);
		click(reg, R.id.reigster_next_step_btn);
		expectToast(R.string.str_getback_error1);
		type(reg, R.id.mobile_et, USER);
		click(reg, R.id.reigster_next_step_btn);
		expectToast(R.string.str_getback_error2);
		click(reg, R.id.register_sendcode_btn);
		expectToast("该手机号码已注册,请换个手机号试试！");

		// Code 000000 was never issued, so the server refuses and no account is created.
		Intent next = new Intent(app, RegisterInfoActivity.class).putExtra("mobile", "13912345678").putExtra("code", "000000");
		RegisterInfoActivity info = Robolectric.buildActivity(RegisterInfoActivity.class, next).setup().get();
		type(info, R.id.company_et, "云帆公司");
		click(info, R.id.reigster_ok_btn);
		expectToast("管理员密码不能为空");
		type(info, R.id.pwd_et, "abc123");
		type(info, R.id.company_et, "");
		click(info, R.id.reigster_ok_btn);
		expectToast("企业简称不能为空");
		type(info, R.id.company_et, "云帆公司");
		click(info, R.id.reigster_ok_btn);
		expectToast("验证码已失效,请重新获取验证码！");
		assertTrue(info.isFinishing());
		assertEquals(null, ApiServer.account("13912345678"));
	}

	@Test
	public void recoverPasswordThenLogIn() {
		GetbackPwdActivity a = Robolectric.buildActivity(GetbackPwdActivity.class).setup().get();
		int[] fields = { R.id.reset_pwd_account_et, R.id.reset_new_pwd_et, R.id.reset_pwd_code_et, R.id.reset_new_configpwd_et };
		int[] refusals = { R.string.str_getback_error1, R.string.str_resetpwd_error2, R.string.str_getback_error2,
				R.string.str_resetpwd_error3 };
		String[] values = { USER, "newpass1", "000000", "newpass2" };
		// Each click with the fields filled so far is refused for the first empty one, which is
		// then filled: at i=0 nothing is filled and str_getback_error1 shows before USER is typed.
		for (int i = 0; i < fields.length; i++) {
			click(a, R.id.reset_pwd_ok_btn);
			expectToast(refusals[i]);
			type(a, fields[i], values[i]);
		}
		// All four fields are now filled but the new passwords differ, newpass1 against newpass2.
		click(a, R.id.reset_pwd_ok_btn);
		expectToast(R.string.str_resetpwd_error4);
		type(a, R.id.reset_new_configpwd_et, "newpass1");
		click(a, R.id.reset_pwd_ok_btn);
		expectToast("找回密码失败！验证码错误或已失效");

		click(a, R.id.reset_pwd_sendcode_btn);
		expectToast("验证码已通过短信发送给您，请注意查收！");
		assertFalse(a.findViewById(R.id.reset_pwd_sendcode_btn).isEnabled());
		type(a, R.id.reset_pwd_code_et, ApiServer.lastCaptcha(USER));
		click(a, R.id.reset_pwd_ok_btn);
		expectToast(R.string.str_resetpwd_suc);
		assertTrue(a.isFinishing());
		// Index 1 is the second doFindPwd request, the one with the real code; index 0 was the
		// refused 000000 attempt.
		assertEquals("newpass1", StubServers.received("/task/pwd!doFindPwd.action").get(1).get("newPwd").get(0));

		logIn(USER, "newpass1");
	}

	@Test
	public void changePasswordFromSettingsThenLogIn() {
		MainActivity main = logIn(USER, "123456");
		main.findViewById(R.id.nav_set).performClick();
		// Idling lets the settings page show before its row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(main, R.id.set_reset_password_grp);
		ResetPwdActivity a = Robolectric.buildActivity(ResetPwdActivity.class, started(main, ResetPwdActivity.class)).setup().get();
		type(a, R.id.reset_old_pwd_et, "000000");
		type(a, R.id.reset_new_pwd_et, "changed9");
		type(a, R.id.reset_new_configpwd_et, "changed9");
		click(a, R.id.reset_pwd_ok_btn);
		expectToast("密码修改失败！原密码错误");
		// A wrong old password keeps the screen open for another try.
		assertFalse(a.isFinishing());

		type(a, R.id.reset_old_pwd_et, "123456");
		click(a, R.id.reset_pwd_ok_btn);
		expectToast(R.string.str_resetpwd_suc);
		started(a, LoginActivity.class);
		assertTrue(a.isFinishing());
		TeleconferencePreferences.load(app);
		assertFalse(TeleconferencePreferences.isHasLogin());

		// After the change, the old password is refused.
		LoginActivity old = loginForm(USER, "123456");
		click(old, R.id.login_do_btn);
		expectToast(R.string.str_login_account_pwd_error);
		logIn(USER, "changed9");
	}

	@Test
	public void switchAccountStopsPushAndOpensLogin() {
		MainActivity main = logIn(USER, "123456");
		main.findViewById(R.id.nav_set).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Draining the earlier stops makes the next stopped service the one the switch itself
		// stops.
		while (shadowOf(app).getNextStoppedService() != null)
			; // the stops of the first login's clearData
		click(main, R.id.set_switch_account_grp);
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent login = started(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		TeleconferencePreferences.load(app);
		assertFalse(TeleconferencePreferences.isHasLogin());
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertNotNull(a.findViewById(R.id.login_do_btn));
		// The account field is prefilled with USER; separators are stripped before comparing
		// because the field's text may carry them.
		assertEquals(USER, PhoneNumberUtils.stripSeparators(((EditText) a.findViewById(R.id.login_account_et)).getText().toString()));
	}
}
