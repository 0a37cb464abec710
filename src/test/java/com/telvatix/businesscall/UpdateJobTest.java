/*
 * Exercises the app's update check under Robolectric in two places: the check MainActivity runs at
 * start-up once the stored check time is old enough, and the manual check on the settings page.
 * Both query the version endpoint served by StubServers. setUp gives each test a fresh process,
 * turns the guide screen off and clears dialog history. Each test then reads the outcome from the
 * latest AlertDialog, the latest toast or the started install Intent. check waits for any earlier
 * SetFragment.GetResultThread to end before tapping, so each check starts after the previous one's
 * thread has gone.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.AppFileDownUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;
import stubs.server.UpdateServer;

/** The update check: at MainActivity's start and from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
	/**
	 * Path of the version query; StubServers.received(QUERY) counts how many checks actually
	 * reached the server.
	 */
	private static final String QUERY = "/app!querySubAppDtoByPkg.action";
	private Context ctx;

	@Before
	public void setUp() {
		Runs.freshProcess();
		StubServers.start();
		StubServers.reset();
		ctx = RuntimeEnvironment.getApplication();
		// The guide flag is saved before any activity is built so MainActivity goes straight to
		// its start-up work, and dialogs from earlier tests are cleared so only new ones are
		// found.
		TeleconferencePreferences.load(ctx);
		TeleconferencePreferences.setShowGuide(false);
		TeleconferencePreferences.save();
		ShadowAlertDialog.reset();
	}

	/**
	 * Waits for a dialog, then checks that it offers 1.0 to 1.1: the message must open with the
	 * current version, the latest version and the notes heading, in that order, joined by
	 * newlines; tests offering other versions read the dialog themselves.
	 */
	private AlertDialog updateDialog() {
		Runs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示", shadowOf(d).getTitle().toString());
		String msg = shadowOf(d).getMessage().toString();
		assertTrue(msg, msg.startsWith("当前版本号：1.0\n最新版本号：1.1\n更新主要内容：\n版本 1.1"));
		return d;
	}

	@Test
	public void startCheckAfterThreeDaysOffersTheNewVersionAndInstallsIt() throws Exception {
		// Four days back: 4 * 24 * 3600 * 1000 = 345,600,000 ms, computed as long because the last
		// factor is 1000L.
		long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
		// Writes the last-check time straight into the officePref file so the start-up check finds
		// it out of date.
		ctx.getSharedPreferences("officePref", 0).edit().putLong("version_check_time", fourDaysAgo).commit();
		UpdateServer.setVersion("1.1");
		// External storage is marked mounted before the activity starts, because accepting the
		// offer downloads the package file that is read back below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = updateDialog();
		assertEquals(1, StubServers.received(QUERY).size());
		// The check stamps a newer time, which is what keeps the next start from asking again.
		assertTrue(ctx.getSharedPreferences("officePref", 0).getLong("version_check_time", 0) > fourDaysAgo);

		// Drains every activity started during setup, so the next one taken is the install Intent.
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand the started Intent out, since a lambda can
		// only capture effectively final locals.
		Runs.until(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("FezoEcpCall.apk", apk.getName());
		// The file must hold exactly the 1.1 package bytes the server served, so the whole
		// download was written.
		assertArrayEquals(UpdateServer.packageBytes("1.1"), Files.readAllBytes(apk.toPath()));

		// Checked just now: the next start asks nothing.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Gives the second activity's start-up a chance to run before the query count is read
		// again.
		Runs.until(() -> true);
		assertEquals(1, StubServers.received(QUERY).size());
	}

	@Test
	public void settingsCheckShowsNewerSameVersionOrFailure() throws Exception {
		// A fresh check time stops MainActivity's own start-up check, so every query below comes
		// from the settings page.
		TeleconferencePreferences.setVersionCheckTime();
		TeleconferencePreferences.save();
		MainActivity a = SettingsJobsTest.openSettings();

		UpdateServer.setVersion("1.1");
		check(a);
		// Declines the offer, so the next check starts with no dialog open.
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		UpdateServer.setVersion("1.0");
		check(a);
		// Equal versions on both sides give the no-update toast instead of a dialog.
		Runs.until(() -> a.getString(R.string.noneedupdatetext).equals(ShadowToast.getTextOfLatestToast()));

		// The update server's certificate is not trusted: the check fails.
		DefaultHttpClient client = HttpClientFactory.getHttpClient();
		SchemeRegistry reg = client.getConnectionManager().getSchemeRegistry();
		Scheme https = reg.getScheme("https");
		// Builds a TLS context whose trust managers come from an empty key store, so no server
		// certificate can be verified.
		KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
		none.load(null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(none);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		// Idle pooled connections are closed first so the next request must open a new handshake
		// instead of reusing one already verified.
		client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		reg.register(new Scheme("https", 443, new SSLSocketFactory(tls)));
		try {
			check(a);
			Runs.until(() -> a.getString(R.string.updatefailed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the original https scheme even when the wait fails, so later requests
			// through this client use it again.
			reg.register(https);
		}
		// The two that arrived are the 1.1 and 1.0 checks.
		assertEquals(2, StubServers.received(QUERY).size()); // the failed one never got through
	}

	@Test
	public void versionsCompareByNumberAndTheSettingsCheckOutlivesItsPage() {
		// Current 1.9 against latest 1.10: compared as text 1.10 sorts before 1.9, so an offer
		// appears only if the parts are compared as numbers, 10 > 9.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.9";
		UpdateServer.setVersion("1.10");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Runs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String offer = "当前版本号：1.9\n最新版本号：1.10";
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(offer));

		// The settings check, with the page left at once.
		SettingsJobsTest.click(a, R.id.nav_set);
		check(a);
		SettingsJobsTest.click(a, R.id.nav_his_conf);
		// check reset the dialog shadow just before tapping, so a dialog found here is the
		// settings check's own, delivered after its page was left.
		Runs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(offer));
	}

	@Test
	public void finishedDownloadTellsTheHandlerItFinished() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Integer> sent = new ArrayList<>();
		Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				sent.add(m.what);
			}
		};
		// Downloads the 1.0 package from the server's download path straight to a Handler on the
		// main looper, with no activity involved.
		new AppFileDownUtils(ctx, ui, "https://ent.example/download/" + UpdateServer.PKG + "-1.0.apk", "FezoEcpCall.apk").start();
		// Waits for two messages, then requires them to be progress followed by finish, in that
		// order.
		Runs.until(() -> sent.size() == 2);
		assertEquals(List.of(AppFileDownUtils.MSG_DOWNING, AppFileDownUtils.MSG_FINISH), sent);
	}

	/** Taps "check for updates" once the previous check has ended. */
	private static void check(MainActivity a) {
		// Scans every live thread so the tap waits until the previous check's GetResultThread has
		// exited; toasts and dialogs are cleared after that wait, so only this check's output is
		// seen.
		Runs.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SetFragment.GetResultThread));
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		a.findViewById(R.id.set_check_update_grp).performClick();
	}
}
