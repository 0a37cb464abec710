/*
 * Builds the slide-out navigation menu: it shows the company name from preferences and ten rows,
 * each of which opens a section of the app. Tapping a row creates a new fragment for that section,
 * highlights the row and asks the host MainActivity to swap in the fragment with a title resource.
 * The first row is highlighted when the view is created. If the host is not a MainActivity, the
 * highlight still changes but no content is swapped.
 */
package com.telvatix.businesscall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatix.preferences.TeleconferencePreferences;

public class SlideMenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds the ten menu rows in a fixed order, indexed by changeNavSelect.
	 */
	private LinearLayout[] navOptionIV;

	public SlideMenuFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.slide_menu_navigate, container, false);
		TextView navcompanytv = (TextView) v.findViewById(R.id.nav_companyname);
		TeleconferencePreferences.load(getActivity());
		navcompanytv.setText(TeleconferencePreferences.getCompanyName());
		// The order here defines the indexes for changeNavSelect: 0 teleconf, 1 set, 2
		// conf_service, 3 order_conf, 4 conf_group, 5 telesms, 6 ent_contact, 7 conf_notice,
		// 8 telecall, 9 his_conf.
		navOptionIV = new LinearLayout[] { (LinearLayout) v.findViewById(R.id.nav_teleconf),
				(LinearLayout) v.findViewById(R.id.nav_set),
				(LinearLayout) v.findViewById(R.id.nav_conf_service),
				(LinearLayout) v.findViewById(R.id.nav_order_conf), (LinearLayout) v.findViewById(R.id.nav_conf_group),
				(LinearLayout) v.findViewById(R.id.nav_telesms),
				(LinearLayout) v.findViewById(R.id.nav_ent_contact),
				(LinearLayout) v.findViewById(R.id.nav_conf_notice),
				(LinearLayout) v.findViewById(R.id.nav_telecall),
				(LinearLayout) v.findViewById(R.id.nav_his_conf) };
		for (LinearLayout iv : navOptionIV) {
			iv.setOnClickListener(this);
		}
		// Marks the teleconference row as selected when the menu is first built.
		changeNavSelect(0);
		return v;
	}

	@Override
	public void onClick(View v) {
		// An id that no case handles leaves newContent null, so nothing is switched.
		Fragment newContent = null;
		int titleRes = -1;
		switch (v.getId()) {
		case R.id.nav_teleconf:
			// Every click creates a new fragment instance, even when that section is already
			// showing.
			newContent = new TeleConferenceFragment();
			titleRes = R.string.app_name;
			changeNavSelect(0);
			break;
		case R.id.nav_ent_contact:
			newContent = new EntContactFragment();
			titleRes = R.string.str_ent_contact;
			changeNavSelect(6);
			break;
		case R.id.nav_telecall:
			newContent = new ContactFragment();
			titleRes = R.string.str_tele_call;
			changeNavSelect(8);
			break;
		case R.id.nav_telesms:
			newContent = new SendMsgFragment();
			titleRes = R.string.str_tele_sms;
			changeNavSelect(5);
			break;
		case R.id.nav_order_conf:
			newContent = new OrderConferenceFragment();
			titleRes = R.string.str_order_conference;
			changeNavSelect(3);
			break;
		case R.id.nav_his_conf:
			newContent = new HistoryConferenceFragment();
			titleRes = R.string.str_history_conference;
			changeNavSelect(9);
			break;
		case R.id.nav_conf_service:
			newContent = new ConfrenceServiceFragment();
			titleRes = R.string.str_conference_service;
			changeNavSelect(2);
			break;
		case R.id.nav_conf_group:
			newContent = new ConferenceGroupFragment();
			titleRes = R.string.str_conference_group;
			changeNavSelect(4);
			break;
		case R.id.nav_conf_notice:
			newContent = new ConferenceNoticeFragment();
			titleRes = R.string.str_conference_notice;
			changeNavSelect(7);
			break;
		case R.id.nav_set:
			newContent = new SetFragment();
			titleRes = R.string.str_set;
			changeNavSelect(1);
			break;
		}
		if (newContent != null)
			switchFragment(newContent, titleRes);
	}

	/**
	 * Highlights exactly one row. An index outside 0..9 clears every row.
	 */
	public void changeNavSelect(int index) {
		for (int i = 0; i < navOptionIV.length; i++) {
			navOptionIV[i].setSelected((i == index) ? true : false);
		}
	}

	// the meat of switching the above fragment
	private void switchFragment(Fragment fragment, int titleRes) {
		// Returns when the fragment is detached, because getActivity() is then null.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.switchContent(fragment, titleRes);
		}
	}
}
