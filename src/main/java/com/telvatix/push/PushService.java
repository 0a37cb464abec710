/*
 * Gives the push service a fixed app name and reads the stored username and password, reloading
 * preferences before each read.
 */
package com.telvatix.push;

import com.telvatix.preferences.TeleconferencePreferences;

public class PushService extends AbstractPushService {

	@Override
	public String getAppName() {
		return "ecp";
	}

	@Override
	public String getUserName() {
		TeleconferencePreferences.load(getApplicationContext());
		return TeleconferencePreferences.getUsername();
	}

	@Override
	public String getPassword() {
		TeleconferencePreferences.load(getApplicationContext());
		return TeleconferencePreferences.getPassword();
	}

}
