/*
 * Keeps one push connection alive on a given socket and turns incoming packets into broadcasts.
 * run first refreshes notices if the last refresh is over an hour old, then a Timer sends a
 * keep-alive packet every minute while this thread loops reading JSON packets. Non-keep-alive
 * packets become intents limited to this app's package. When a read fails, the timer is cancelled
 * and a new connection is requested through ConnectorThread, or PushService is restarted. The
 * volatile isRunning flag is shared with setRunning, so a stop from another thread skips that
 * reconnect.
 */
package com.telvatix.push;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.GetConfNoticeTask;
import com.telvatix.preferences.TeleconferencePreferences;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IoWorkerThread extends Thread {
	private String username;
	private Socket socket;
	private AndroidClientHandler handler = new AndroidClientHandler();
	private Timer timer;
	private long period = 1000 * 60;
	private long delay = 1000 * 5;
	private Context context;
	private volatile boolean isRunning = false;

	public IoWorkerThread(String username, String password, Socket socket, Context context) {
		this.username = username;
		this.socket = socket;
		timer = new Timer();
		this.context = context;
	}

	@Override
	public void run() {
		this.setName("PushIoWorker");
		if (socket.isConnected()) {
			isRunning = true;
			// Refresh notices at most once an hour
			long updated_at = PreferenceManager.getDefaultSharedPreferences(context).getLong("updated_at1", -1);
			// A missing timestamp reads as -1, so the difference is far above 3 600 000 ms and the
			// refresh runs on first start.
			if (System.currentTimeMillis() - updated_at > 60 * 60 * 1000) {
				getNotice();
			}

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject();
						json.put("type", "keepAlive");
						handler.sendDataPack(socket, json.toString());
						System.out.println(toString() + "keep alive timer task execute at " + getCurDateString());
					} catch (Exception e) {
						e.printStackTrace();
						// Closing the socket makes the reading loop's blocked read fail, which
						// sends it down the reconnect path.
						try {
							socket.shutdownInput();
							socket.shutdownOutput();
							socket.close();
						} catch (IOException e1) {
						}
					}
				}
			};
			// The first keep-alive goes out 5 000 ms after start, then one every 60 000 ms.
			timer.schedule(task, delay, period);

			for (;;) {
				try {
					String str = handler.readStringDataPack(socket);
					JSONObject json = new JSONObject(str);
					String type = json.getString("type");
					if ("keepAlive".equals(type)) {
						System.out.println(username + " recv alive msg at " + getCurDateString());
					} else {
						Intent intent = new Intent();
						// A packet with no "app" key throws JSONException here, and that ends the
						// loop like a read failure.
						intent.setAction("com.telvatix.push." + json.getString("app"));
						intent.setPackage(context.getPackageName());
						intent.putExtra("username", username);
						intent.putExtra("data", str);
						context.sendBroadcast(intent);
						System.out.println("receive push message: " + str);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Exception e) {
					handler.exceptionCaught(socket, e);
					// Only a thread still marked running reconnects, so a stop through
					// setRunning(false) just returns.
					if (isRunning) {
						timer.cancel();
						isRunning = false;
						if (ConnectorThread.instance() != null) {
							ConnectorThread.instance().addRequest();
						} else {
							Intent intent = new Intent(context, PushService.class);
							context.stopService(intent);
							context.startService(intent);
						}
					}
					return;
				}
			}
		} else {
			// An unconnected socket leaves isRunning false and only asks ConnectorThread for a new
			// connection.
			if (ConnectorThread.instance() != null) {
				ConnectorThread.instance().addRequest();
			}
		}

	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Cancelling the timer stops keep-alives, and shutting down input ends the pending read in
	 * run.
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
		timer.cancel();
		try {
			socket.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getCurDateString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date());
	}

	/**
	 * Pages through notices on the calling thread, calling itself again while the task reports
	 * true. It saves the timestamp after each success and reloads the cursor on each call.
	 */
	public void getNotice() {
		TeleconferencePreferences.load(context);
		String cursor = TeleconferencePreferences.getNoticeCursor();
		GetConfNoticeTask getConfNoticeTask = new GetConfNoticeTask(context, cursor);
		int status = getConfNoticeTask.execute();
		if (status == ReturnCode.success) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putLong("updated_at1", System.currentTimeMillis()).commit();
			boolean result = (Boolean) getConfNoticeTask.getResult();
			if (result) {
				getNotice();
			}
		}
	}

}
