/*
 * Takes the push broadcasts sent for this app and keeps only "sms" packets addressed to the stored
 * account. Each one is parsed into a ConfNotice with its server id, content and time, saved
 * through ConfNoticeDao, and shown as a status-bar notification that opens NoticeDetailActivity
 * for that id. Other packet types are ignored, and malformed JSON is logged and dropped.
 */
package com.telvatix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvatix.businesscall.NoticeDetailActivity;
import com.telvatix.businesscall.R;
import com.telvatix.businesscall.database.ConfNoticeDao;
import com.telvatix.entity.ConfNotice;
import com.telvatix.preferences.TeleconferencePreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String username = bundle.getString("username");
		TeleconferencePreferences.load(context);
		// Packets whose username differs from the stored account are ignored, for example ones for
		// an account that is no longer logged in.
		if (TeleconferencePreferences.getUsername().equals(username)) {
			String data = bundle.getString("data");
			try {
				JSONObject json = new JSONObject(data);
				String type = json.getString("type");
				if ("sms".equals(type)) {
					JSONObject dataJson = json.getJSONObject("data");
					ConfNotice notice = new ConfNotice();
					String server_id = dataJson.getString("id");
					notice.setServer_id(server_id);
					String content = dataJson.getString("content");
					notice.setNotice(content);
					long time = dataJson.getLong("time");
					notice.setDate(time);
					ConfNoticeDao dao = new ConfNoticeDao(context);
					dao.put(notice);
					Intent detailIntent = new Intent(context, NoticeDetailActivity.class);
					detailIntent.putExtra("id", server_id);
					// Id 1 is fixed, so each new notice replaces the one already shown.
					notify(1, content, context, detailIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送状态栏通知。
	 */
	private void notify(int notificationId, String description, Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = description;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// This overwrites the ticker text set in the constructor, so the ticker shows the app name
		// and not the notice text.
		notification.tickerText = context.getString(R.string.app_name);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		CharSequence contentTitle = context.getString(R.string.str_conference_notice); // 通知栏标题
		CharSequence contentText = description; // 通知栏内容
		// 提供一个intent用于完成点击该通知后的操作
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		try {
			notificationManager.notify(notificationId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
