/*
 * Reads the device proxy host and port from android.net.Proxy and applies them either to an Apache
 * HttpClient's route parameters or to one HttpURLConnection. With no host set, both connect
 * directly.
 */
package com.telvatix.common.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * Sends connections through the proxy the device is set to use, if any.
 */
public class NetManager {

	public static void setHttpClientProxy(Context context, HttpClient client) {
		String host = android.net.Proxy.getHost(context);
		if (TextUtils.isEmpty(host)) {
			// Removing the parameter matters when the client is reused, as HttpClientFactory's is:
			// a proxy set by an earlier call would otherwise remain after the device drops it.
			client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		} else {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					new HttpHost(host, android.net.Proxy.getPort(context)));
		}
	}

	public static HttpURLConnection getHttpURLConnection(Context context, URL url) {
		String host = android.net.Proxy.getHost(context);
		try {
			if (TextUtils.isEmpty(host)) {
				return (HttpURLConnection) url.openConnection();
			}
			return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(host, android.net.Proxy.getPort(context))));
		} catch (IOException e) {
			e.printStackTrace();
			// Returns null when opening the connection fails, so callers must check for it.
			return null;
		}
	}
}
