/*
 * Runs one reconnect loop on its own thread, driven by a queue of Boolean requests: true asks for
 * a connection, false ends the thread. For each true it waits 3 seconds, skips if an
 * IoWorkerThread is still running, and otherwise resolves the host, connects and sends a JSON
 * login frame, with up to 3 attempts. A true result in the reply hands the socket to a new worker;
 * otherwise it waits 3 minutes and queues another request. A static instance lets the service
 * reuse the thread, while notifyNetworkChanged, addRequest and destroy drive it from other
 * threads.
 */
package com.telvatix.push;

import android.app.Service;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ConnectorThread extends Thread {

	/**
	 * 阻塞队列 true代表请求连接，false 代表停止
	 */
	private BlockingQueue<Boolean> queue = new LinkedBlockingQueue<Boolean>();
	private String serverIP;
	private int serverPort;
	private String username;
	private String password;

	private AndroidClientHandler handler;
	private Context context;
	private Service service;
	private String appName;

	/**
	 * Queues one true so the loop connects as soon as start is called, and publishes itself as the
	 * static instance before start.
	 */
	public ConnectorThread(String serverIP, int serverPort, String username, String password, Context context,
			Service service, String appName) {
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.username = username;
		this.password = password;
		handler = new AndroidClientHandler();

		this.context = context;
		this.service = service;
		this.appName = appName;

		// 初始化connector队列
		queue.clear();
		queue.add(true);

		instance = this;
	}

	private static ConnectorThread instance;

	public static final ConnectorThread instance() {
		return instance;
	}

	/**
	 * volatile because notifyNetworkChanged and destroy read and stop it from other threads while
	 * run replaces it.
	 */
	private volatile IoWorkerThread worker;

	@Override
	public void run() {
		setName("PushIoConnector");
		while (true) {
			try {
				boolean isConnect = queue.take();
				System.out.println("connector queue get value " + isConnect);
				// Only destroy queues false.
				if (!isConnect) {
					// 销毁
					return;
				}
				// 等待3秒
				Thread.sleep(3000);

				if (worker != null) {
					System.out.println("io worker is alive " + worker.isRunning());
				}
				// 判断工作线程是否存在,如果工作线程存在，跳过此次循环
				if (worker != null && worker.isRunning()) {
					continue;
				}

				boolean isAuth = false;
				// 最多尝试连接3次
				for (int i = 0; i < 3; i++) {
					Socket socket = null;
					try {
						String realIP = InetAddress.getByName(serverIP).getHostAddress();
						socket = handler.getConnection(realIP, serverPort, 15000);

						System.out.println("app " + appName + " connected with server " + serverIP + " port "
								+ serverPort);
						// 用户认证
						String responseStr = auth(socket);
						JSONObject json = new JSONObject(responseStr);
						// Expects a reply shaped like {"data":{"result":true}}; a missing field or
						// a non-JSON reply throws and counts as a failed attempt.
						isAuth = json.getJSONObject("data").getBoolean("result");
						if (isAuth) {
							// 认证成功
							worker = new IoWorkerThread(username, password, socket, context);
							worker.start();
						} else {
							handler.closeConnection(socket);
						}
						break;
					} catch (UnknownHostException e) {
						handler.exceptionCaught(socket, e);
						Thread.sleep(3000);
					} catch (ConnectException e) {
						handler.exceptionCaught(socket, e);
						Thread.sleep(3000);
					} catch (Exception e) {
						handler.exceptionCaught(socket, e);
						Thread.sleep(3000);
					}
				}
				// 连接失败
				if (!isAuth) {
					System.out.println("connector fail ,sleep 3 min!!!");
					// 休眠三分钟后重连
					Thread.sleep(3 * 60 * 1000);
					queue.clear();
					queue.add(true);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.out.println("network changed reconnected!!!");
			}
		}
	}

	/**
	 * 网络变化的时候调用
	 */
	public void notifyNetworkChanged() {
		// 如果服务在运行 先关闭服务
		if (worker != null && worker.isRunning()) {
			worker.setRunning(false);
		}
		// Clearing before adding folds any earlier pending requests into this one.
		queue.clear();
		queue.add(true);
	}

	/**
	 * 请求重新连接
	 */
	public void addRequest() {
		queue.clear();
		queue.add(true);
	}

	/**
	 * 服务销毁时调用
	 */
	public void destroy() {
		if (worker != null && worker.isRunning()) {
			System.out.println("stop worker thread ....");
			worker.setRunning(false);
		}
		// The interrupt ends any sleep or take in progress, so the thread reaches the queued false
		// promptly.
		this.interrupt();
		// 初始化connector队列
		queue.clear();
		queue.add(false);

		// Clearing the static instance lets the next onCreate of the service build a new thread.
		instance = null;
	}

	/**
	 * Sends one login frame {"type":"login","data":{app, username, password, deviceId,
	 * deviceType}} and blocks for one reply frame, returned as UTF-8 text; send and read errors
	 * propagate to the retry loop in run.
	 */
	private String auth(Socket socket) throws Exception {

		JSONObject loginobject = new JSONObject();
		loginobject.put("type", "login");

		JSONObject data = new JSONObject();
		data.put("app", appName);
		data.put("username", username);
		data.put("password", password);
		data.put("deviceId", getDeviceId());
		data.put("deviceType", "android");

		loginobject.put("data", data);
		try {
			handler.sendDataPack(socket, loginobject.toString());
		} catch (Exception e) {
			throw e;
		}
		// 阻塞等待消息返回
		byte[] loginData = null;
		try {
			loginData = handler.readDataPack(socket);
		} catch (Exception e) {
			throw e;
		}

		String response = null;
		try {
			response = new String(loginData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return response;

	}

	private String getDeviceId() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// If this returns null, JSONObject.put drops the deviceId key from the login frame.
		return mTelephonyMgr.getDeviceId();
	}

}
