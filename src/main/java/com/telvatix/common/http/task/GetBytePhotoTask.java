/*
 * Downloads a URL with a plain GET and returns the whole body as a byte array, or null if any
 * exception occurs on the way.
 */
package com.telvatix.common.http.task;

import com.telvatix.common.http.HttpClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class GetBytePhotoTask {
	private String photo_url;

	public GetBytePhotoTask(String photo_url) {
		this.photo_url = photo_url;
	}

	public byte[] execute() {
		byte[] bt = null;
		HttpGet httpRequest;
		if (photo_url.startsWith("http")) {
			httpRequest = new HttpGet(photo_url);
		} else {
			httpRequest = new HttpGet("http://" + photo_url);
		}
		InputStream instream = null;
		try {
			HttpResponse httpResponse = HttpClientFactory.getHttpClient()
					.execute(httpRequest);
			HttpEntity entity = httpResponse.getEntity();
			instream = entity.getContent();
			bt = convertInputStreamToByteArray(instream);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so that a failed read still releases it; a close
			// failure is only logged.
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bt;
	}

	public static byte[] convertInputStreamToByteArray(InputStream is)
			throws IOException {

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result;
		byte[] b = new byte[4*1024];

		// Reads in 4 KB chunks until read returns -1, writing only the bytes actually read each
		// time.
		while ((result = is.read(b)) != -1) {
			buf.write(b, 0, result);
		}
		return buf.toByteArray();
	}
}
