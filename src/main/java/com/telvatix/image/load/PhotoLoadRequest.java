package com.telvatix.image.load;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * One photo for AsyncImageLoader to fetch. The loader thread sends the bitmap to getHandler() as
 * obj of a message with what 0; the handler runs on the UI thread and hands it to the callback
 * with this request's URL.
 */
public class PhotoLoadRequest {

	private String photoUrl;
	private String photoType;
	private boolean cache;
	private ImageCallback imageCallback;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && imageCallback != null) {
				imageCallback.imageLoaded((Bitmap) msg.obj, photoUrl);
			}
		}
	};

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhotoType() {
		return photoType;
	}

	public void setPhotoType(String photoType) {
		this.photoType = photoType;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public void setImageCallback(ImageCallback imageCallback) {
		this.imageCallback = imageCallback;
	}

	public Handler getHandler() {
		return handler;
	}
}
