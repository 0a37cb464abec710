/*
 * Fetches photos in the background on one worker thread, which a process-wide singleton starts
 * when the class loads. loadPhoto queues a request and returns null at once. The worker takes
 * requests in order and skips those whose photo PhotoCache already holds on disk. For the rest it
 * runs GetPhotoTask and posts each non-null bitmap to the request's handler as a message with what
 * 0 and the bitmap as obj. loadPhotoFromCache reads the disk copy directly and deletes it when it
 * cannot be decoded.
 */
package com.telvatix.image.load;

import android.graphics.Bitmap;
import android.os.Message;

import com.telvatix.common.http.task.GetPhotoTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncImageLoader {
	public static final AsyncImageLoader instance = new AsyncImageLoader();

	private Thread asyncThread = new Thread(new Runnable() {

		@Override
		public void run() {
			while (true) {
				try {
					PhotoLoadRequest loadTask = queue.take();

					if (!cache.isPhotoCached(loadTask.getPhotoUrl(), loadTask.getPhotoType())) {
						GetPhotoTask task = new GetPhotoTask(loadTask.getPhotoUrl(), loadTask.getPhotoType(), loadTask.isCache());
						Bitmap bitmap = task.execute();
						if (bitmap != null) {
							Message message = loadTask.getHandler().obtainMessage(0, bitmap);
							loadTask.getHandler().sendMessage(message);
						}
					}
				} catch (Exception e) {
					// An interrupt or a failed request is only logged and the loop goes on, so this
					// thread never ends.
					e.printStackTrace();
				}
			}
		}
	});
	private BlockingQueue<PhotoLoadRequest> queue;
	private PhotoCache cache;

	private AsyncImageLoader() {
		queue = new LinkedBlockingQueue<PhotoLoadRequest>();
		cache = new PhotoCache();
		asyncThread.setName("asyncImageLoader");
		// The thread starts last, after queue and cache are assigned, because run reads both from
		// its first take.
		asyncThread.start();
	}

	public Bitmap loadPhoto(PhotoLoadRequest task) {
		queue.add(task);
		return null;
	}

	public Bitmap loadPhotoFromCache(PhotoLoadRequest photoTask) {
		return loadPhotoFromCache(photoTask.getPhotoUrl(), photoTask.getPhotoType());
	}
	
	public Bitmap loadPhotoFromCache(String photoUrl, String photoType) {
		Bitmap bitmap = null;
		if (cache.isPhotoCached(photoUrl, photoType)) {
			bitmap = cache.getPhotoCache(photoUrl , photoType);
			if (bitmap == null) {
				cache.removePhoto(photoUrl,photoType);
				System.out.println("error cached photo can't decode photoUrl "
						+ photoUrl.substring(photoUrl.lastIndexOf("/")));
			}
		}
		return bitmap;
	}
}
