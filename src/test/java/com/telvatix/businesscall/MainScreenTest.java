/*
 * Drives the app's first two screens under Robolectric. A login stored in preferences sends the
 * launcher straight on to MainActivity. On MainActivity, the sliding menu opens and closes from
 * the title button and from the options-menu key, and each row tapped swaps the fragment in the
 * content frame. Each test first clears process-wide static state through Runs.freshProcess. Each
 * UI step is followed by settle, so queued fragment transactions and the menu's slide finish
 * before the next assertion.
 */
package com.telvatix.businesscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.entity.CorpContact;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.util.MD5;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher with a stored login, the main screen's conference page and its sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The application context used for preference loads, the contact DAO and the launch-intent
	 * lookup.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Clears database helpers and the contact observer held in static fields, so nothing from
		// an earlier test carries over.
		Runs.freshProcess();
	}

	@Test
	public void launcherWithStoredLoginGoesStraightToMain() {
		// The preferences are loaded, changed and saved before the launcher is built, because
		// LoginActivity reads them during setup.
		TeleconferencePreferences.load(context);
		TeleconferencePreferences.setUsername("13800138000");
		// The stored password is the MD5 digest of the password, not the plain text.
		TeleconferencePreferences.setPassword(MD5.getMD5String("123456"));
		TeleconferencePreferences.setHasLogin(true);
		TeleconferencePreferences.save();
		// The package's own launch intent, so the activity built is whichever one the manifest
		// marks as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the lifecycle through resume; with hasLogin set, the activity starts
		// MainActivity and finishes itself, which the two asserts check.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void conferencePageMenuButtonMenuKeyAndMenuRows() {
		// Logged in: the own profile and its directory row, so the page starts with only the own entry chosen.
		UserPreferences.load(context);
		UserPreferences.setUserSid("101");
		UserPreferences.save();
		CorpContact self = new CorpContact();
		self.setSId("101");
		self.setName("王建国");
		self.setMobile("13800138000");
		self.setType("admin");
		self.setDepartment("1,2,");
		// The own contact is written to the local directory before MainActivity is built, so the
		// conference page can find it when it starts.
		new CorpContactDao(context).putCorpContact(self);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		TextView title = (TextView) main.findViewById(R.id.main_title_view);
		// Before any menu tap, the frame holds the conference fragment and the title is the app
		// name. The settings row is hidden because the menu is closed.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TeleConferenceFragment);
		assertEquals(main.getString(R.string.app_name), title.getText().toString());
		assertFalse(main.findViewById(R.id.nav_set).isShown());

		// The title button toggles the menu: one click opens it and shows its rows, and a second
		// click closes it.
		main.findViewById(R.id.cont_menu_btn).performClick();
		settle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertTrue(main.findViewById(R.id.nav_set).isShown());
		main.findViewById(R.id.cont_menu_btn).performClick();
		settle();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertFalse(main.findViewById(R.id.nav_set).isShown());

		// The options-menu key toggles the same sliding menu as the button does.
		main.openOptionsMenu();
		settle();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.openOptionsMenu();
		settle();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		main.findViewById(R.id.cont_menu_btn).performClick();
		settle();
		// Choosing a row swaps the fragment, sets the page title and closes the menu, so the menu
		// is reopened below to inspect each row's selection.
		main.findViewById(R.id.nav_set).performClick();
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SetFragment);
		assertEquals(main.getString(R.string.str_set), title.getText().toString());
		assertTrue(main.findViewById(R.id.set_about_grp).isShown());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertFalse(main.findViewById(R.id.nav_set).isShown());
		main.findViewById(R.id.cont_menu_btn).performClick();
		settle();
		assertOnlyRowSelected(main, R.id.nav_set);

		// Tapping another row while the menu is open moves the selection; the call row opens
		// ContactFragment.
		main.findViewById(R.id.nav_telecall).performClick();
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactFragment);
		main.findViewById(R.id.cont_menu_btn).performClick();
		settle();
		assertOnlyRowSelected(main, R.id.nav_telecall);
	}

	/** The open page's row, and no other menu row, is selected and shows a background. */
	private static void assertOnlyRowSelected(MainActivity main, int selected) {
		// Every row of the sliding menu, so a stale highlight on any row fails the check.
		int[] rows = { R.id.nav_teleconf, R.id.nav_telecall, R.id.nav_telesms, R.id.nav_ent_contact,
				R.id.nav_order_conf, R.id.nav_his_conf, R.id.nav_conf_group, R.id.nav_conf_service,
				R.id.nav_conf_notice, R.id.nav_set };
		for (int id : rows) {
			View row = main.findViewById(id);
			assertEquals(id == selected, row.isSelected());
			// A null current drawable means the background draws nothing in the row's present
			// state, so only the selected row shows a highlight.
			assertEquals(id == selected, row.getBackground().getCurrent() != null);
		}
	}

	/** Lets the fragment transactions and the menu's slide finish. */
	private static void settle() {
		// idleFor advances the paused main looper's clock by one second and runs whatever falls
		// due, which covers the menu's slide animation; a plain idle would run only what is due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
