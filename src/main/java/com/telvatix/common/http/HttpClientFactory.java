package com.telvatix.common.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the one HTTP client of the process, so that the session cookie of the login is sent by
 * every task and handed to the web pages.
 */
public class HttpClientFactory {
	private static DefaultHttpClient httpClient;

	public static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
}
