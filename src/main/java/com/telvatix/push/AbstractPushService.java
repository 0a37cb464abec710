/*
 * Runs a started-only service that keeps one push-connection thread alive and asks it to reconnect
 * when connectivity comes back. Subclasses supply the user name, password and app name used to log
 * in. onCreate reuses the thread held in ConnectorThread's static instance or starts a new one,
 * then registers a receiver for connectivity broadcasts. onDestroy unregisters that receiver and
 * stops the thread.
 */
package com.telvatix.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

public abstract class AbstractPushService extends Service{

	public abstract String getUserName();
	public abstract String getPassword();
	public abstract String getAppName();
	
	private ConnectorThread connectorThread;
	private ConnectionChangeReceiver receiver = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 0. 维护网络连接线程
		connectorThread = ConnectorThread.instance();
		// While an earlier thread has not been destroyed, its static instance is reused instead of
		// starting a second one.
		if (connectorThread == null) {
			connectorThread = new ConnectorThread("push.server.example", 12000, 
					getUserName(), 
					getPassword(), 
					getApplicationContext(), 
					this,
					getAppName());
			connectorThread.start();
		}
		receiver = new ConnectionChangeReceiver();
		registerReceiver(receiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("unregisterReceiver network receiver");
		this.unregisterReceiver(receiver);
		if (connectorThread != null) {
			connectorThread.destroy();
		}
		connectorThread = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 监听网络变化，网络可用时通知连接线程重连
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {

		private boolean firstRun = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast after registration is ignored, so only later changes trigger a
			// reconnect; this action is sticky and arrives at once on registering.
			if (firstRun) {
				firstRun = false;
			} else {
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					// Only an available network triggers a reconnect; losing connectivity does
					// nothing here.
					if ((activeNetInfo != null) && activeNetInfo.isAvailable()) {
						System.out.println("Active Network Type : " + activeNetInfo.getTypeName());
						connectorThread.notifyNetworkChanged();
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
