/*
 * Sends a UTF-8 form-encoded POST and returns the response body as a string when the status is
 * 200. A relative URL is joined to the current server from RequestUrl. On an I/O failure that
 * server is removed and the call recurses, until the failing server is RequestUrl.host. Failures
 * come out as NetworkConnectionException or RuntimeException, which AbstractTask.doExecute turns
 * into return codes.
 */
package com.telvatix.common.http;

import android.content.Context;

import com.telvatix.common.http.task.RequestUrl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	public static String process(Context cxt, String url,
			List<NameValuePair> params) {
		HttpResponse httpResponse = null;

		String currentHttpServer = RequestUrl.getHttpServer();
		HttpPost httpRequest = null;
		// Absolute URLs bypass the server list and are sent as given, so they are never retried on
		// another server.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			httpRequest = new HttpPost(url);
		} else {
			httpRequest = new HttpPost(currentHttpServer + url);
		}
		try {
			httpRequest.setHeader("User-Agent", "Android");
			httpRequest
					.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}

		String content = null;
		try {
			HttpClient httpClient = HttpClientFactory.getHttpClient();
			NetManager.setHttpClientProxy(cxt,httpClient);
			httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				content = EntityUtils.toString(httpResponse.getEntity());
			} else {
				throw new ServerInternalException();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new RuntimeException(e);

		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new NetworkConnectionException(e);
		} catch (IOException e) {
			e.printStackTrace();
			// the last fallback server or an absolute url: give up; otherwise drop this server and retry
			if (currentHttpServer.equals(RequestUrl.host)
					|| url.startsWith("http://") || url.startsWith("https://")) {
				throw new NetworkConnectionException(e);
			}
			// Removing the failing server before recursing lets the next call's getHttpServer hand
			// back a different server.
			RequestUrl.removeHttpServer(currentHttpServer);
			return process(cxt, url, params);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetworkConnectionException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkConnectionException(e);
		} finally {
			// Consuming the entity frees the connection of the shared client from
			// HttpClientFactory for reuse. It runs after success and after any failure that still
			// produced a response.
			if (httpResponse != null && httpResponse.getEntity() != null) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
		return content;
	}

}
