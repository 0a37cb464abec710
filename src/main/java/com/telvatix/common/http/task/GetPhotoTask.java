/*
 * Downloads an image URL and decodes it into a Bitmap. When caching is enabled and decoding
 * succeeded, it hands the raw bytes to PhotoCache with the photo type. The value doCache returns
 * is kept in photo_size, which stays 0 when nothing was cached, and execute returns null on any
 * failure.
 */
package com.telvatix.common.http.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.image.load.PhotoCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class GetPhotoTask {
	private String photo_url;
	private String photo_type;
	private long photo_size;
	private PhotoCache photoCache;
	private boolean is_cache;

	public GetPhotoTask(String photo_url,String photo_type,boolean is_cache) {
		this.photo_url = photo_url;
		this.photo_type = photo_type;
		photoCache = new PhotoCache();
		this.is_cache = is_cache;
	}

	public Bitmap execute() {
		Bitmap bm = null;
		HttpGet httpRequest = new HttpGet(photo_url);
		InputStream instream = null;
		try {
			HttpResponse httpResponse = HttpClientFactory.getHttpClient()
					.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			// The entity is buffered in memory before reading, and the same bytes are both decoded
			// and cached.
			BufferedHttpEntity buf = new BufferedHttpEntity(httpEntity);
			instream = buf.getContent();
			byte[] content = convertInputStreamToByteArray(instream);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inTempStorage = new byte[4*1024];
			opt.inPurgeable = true;
			bm = BitmapFactory.decodeByteArray(content, 0, content.length, opt);
			// bm is null when the bytes are not a decodable image, and such data is never cached.
			if (is_cache && bm != null) {
				photo_size = photoCache.doCache(photo_url, photo_type, content);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closing in finally releases the stream on every path; close errors are only logged.
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	public static byte[] convertInputStreamToByteArray(InputStream is)
			throws IOException {

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result;
		byte[] b = new byte[4*1024];

		// Reads in 4 KB chunks until end of stream, copying only the count read each time.
		while ((result = is.read(b)) != -1) {
			buf.write(b, 0, result);
		}
		return buf.toByteArray();
	}

	public long getPhoto_size() {
		return photo_size;
	}

	public void setPhoto_size(long photoSize) {
		photo_size = photoSize;
	}

}
