/*
 * Keeps the time of the last version check for the update manager in the teleconference
 * preferences. Both the read and the write reload the preferences first, and the write saves them
 * afterwards. The constructor passes every argument straight to the parent.
 */
package com.software.update;

import android.content.Context;
import android.os.Handler;

import com.telvatix.preferences.TeleconferencePreferences;

public class BaseUpdateManager extends UpdateManager {

	public BaseUpdateManager(String appName, String version_check_url, Context context, Handler handler) {
		super(appName, version_check_url, context, handler);
	}

	@Override
	public long getCheckTime() {
		TeleconferencePreferences.load(getContext());
		return TeleconferencePreferences.getVersionCheckTime();
	}

	@Override
	public void saveCheckTime() {
		TeleconferencePreferences.load(getContext());
		TeleconferencePreferences.setVersionCheckTime();
		TeleconferencePreferences.save();
	}

}
