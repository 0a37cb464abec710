/*
 * Broadcast receiver that starts AutoDumpService every time it fires, and also starts PushService
 * when preferences record a logged-in user.
 */
package com.telvatix.businesscall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;

public class AutoStartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, AutoDumpService.class);
		context.startService(service);
		
		// Preferences must be loaded before isHasLogin is read.
		TeleconferencePreferences.load(context);
		if(TeleconferencePreferences.isHasLogin()){//开机自动启动推送服务
			service = new Intent(context, PushService.class);
			context.startService(service);
		}
		
	}

}
