/*
 * Callback receiving a loaded bitmap together with its key string.
 */
package com.telvatix.image.load;

import android.graphics.Bitmap;

public interface ImageCallback {
	public void imageLoaded( Bitmap bitmap, String key);
}
