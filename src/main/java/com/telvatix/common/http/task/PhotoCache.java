/*
 * Keeps downloaded photos and voice clips as files in one subdirectory per type under an
 * external-storage root, and reads, checks and deletes them again. A photo's file name is the
 * URL's last path segment with any query string cut off, so doCache, getPhotoCache, isPhotoCached
 * and removePhoto resolve the same URL and type to the same file. checkCanCache creates a type
 * directory on first use and gates the writes and reads. cleanPhotoCache trims each subdirectory
 * to its count in cacheLimit, deleting the oldest files by modification time.
 */
package com.telvatix.common.http.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class PhotoCache {

	/**
	 * Root of every cache path, taken from the external storage directory at class load; type
	 * names are appended to it directly.
	 */
	public static String CACHE_DIR_PATH = Environment
			.getExternalStorageDirectory().toString() + "/fezo/.ftalk/";

	/**
	 * Maximum number of files kept per cache subdirectory, keyed by directory name; cleanPath
	 * treats a name missing here as limit 0.
	 */
	private static final Map<String, Integer> cacheLimit = new HashMap<String, Integer>();

	private long disk_cache_space = 20 * 1024 * 1024;

	static {
		cacheLimit.put(PhotoType.sharePhoto, 300);
		cacheLimit.put(PhotoType.userPhoto, 300);
		cacheLimit.put(PhotoType.popular, 200);
		cacheLimit.put(PhotoType.near, 50);
		cacheLimit.put(PhotoType.topic, 100);
		cacheLimit.put(PhotoType.latest, 50);
		cacheLimit.put(PhotoType.tag, 200);
		cacheLimit.put(PhotoType.homePage, 250);
		cacheLimit.put(PhotoType.otherUserPhoto, 300);
		cacheLimit.put(PhotoType.otherUserPhoto, 300);
		cacheLimit.put("voice", 200);
	}

	/**
	 * Returns true if the type directory already exists, otherwise whether mkdirs could create it
	 * along with any missing parents.
	 */
	public boolean checkCanCache(String photo_type) {
		final String cache_path = CACHE_DIR_PATH + photo_type;
		final File dacheDir = new File(cache_path);
		return (dacheDir.exists() && dacheDir.isDirectory()) ? true : dacheDir
				.mkdirs();
	}

	public boolean checkCacheSizeOverFlow() {
		StatFs sfs = new StatFs(CACHE_DIR_PATH);
		// Blocks are cast to long before multiplying, so 1,000,000 blocks of 4096 bytes give
		// 4,096,000,000 instead of overflowing int. Returns true only when free space exceeds 20 ×
		// 1024 × 1024 = 20,971,520 bytes.
		long free_space = (long) sfs.getAvailableBlocks() * sfs.getBlockSize();

		return free_space > this.disk_cache_space;

	}

	public void cleanPhotoCache() {
		final File rootCachePath = new File(CACHE_DIR_PATH);
		if (!rootCachePath.exists()) {
			return;
		}
		final File[] subPaths = rootCachePath.listFiles();
		if (subPaths == null) {
			return;
		}

		for (File path : subPaths) {
			final Integer limit = cacheLimit.get(path.getName());

			// tag and homePage hold one sub directory per entry
			if (path.getName().equals(PhotoType.tag)
					|| path.getName().equals(PhotoType.homePage)) {
				// The limit applies to each child directory separately, so every tag directory
				// keeps up to 200 files of its own.
				cleanMtiPath(path, limit);
			} else {
				cleanPath(path, limit);
			}
		}
	}

	private void cleanMtiPath(File path, Integer limit) {
		final File[] subPaths = path.listFiles();

		if (subPaths == null) {
			return;
		}

		for (File tagPath : subPaths) {
			cleanPath(tagPath, limit);
		}

	}

	private void cleanPath(File path, Integer limit) {
		if (limit == null) {
			limit = 0;
		}
		final File[] photos = path.listFiles();
		if (photos == null) {
			// A null listing means a plain file or an unreadable path; it is deleted only when its
			// type has no limit.
			if (limit == 0) {
				path.delete();
			}
			return;
		} else if (photos.length <= limit) {
			return;
		}

		// oldest files first; the name keeps files of the same time apart
		final SortedMap<String, File> map = new TreeMap<String, File>();
		for (File photo : photos) {
			// Zero-padding the millisecond time to 19 digits makes string order match numeric
			// order, so iteration runs oldest first.
			map.put(String.format("%019d", photo.lastModified()) + photo.getName(), photo);
		}

		// Example: 53 files under near with limit 50 give removeSize 3, so the three oldest are
		// deleted and the rest are visited but kept.
		final int removeSize = photos.length - limit;
		int counter = 0;
		for (Map.Entry<String, File> entry : map.entrySet()) {
			if (counter < removeSize) {
				entry.getValue().delete();
				counter++;
			}
		}
		Log.i(PhotoCache.class.getName(),
				"clean " + path.getName() + " count :" + removeSize);
		// With limit 0 every file is gone by now, so the empty directory is removed as well.
		if (limit == 0) {
			path.delete();
		}
	}

	public static void cleanPopularCache(Set<String> urls) {
		for (String url : urls) {
			File file = new File(CACHE_DIR_PATH + PhotoType.popular + "/"
					+ url.substring(url.lastIndexOf("/")));
			file.delete();
		}
	}

	public static void cleanTagCache(List<String> list) {
		for (String tag : list) {
			File file = new File(CACHE_DIR_PATH + PhotoType.tag + "/" + tag);
			file.delete();
		}
	}

	public long doCache(String photoUrl, String photo_type, byte[] data) {
		long size = 0;
		if (checkCanCache(photo_type) && data != null) {
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			final String filePath = CACHE_DIR_PATH + photo_type + fileName;
			final File wf = new File(filePath);
			if (wf.exists()) {
				wf.delete();
				Log.i(PhotoCache.class.getName(), "delete file :" + filePath);
			}

			try {
				final int READ_LEN = 4 * 1024;
				wf.createNewFile();
				BufferedOutputStream buf = new BufferedOutputStream(
						new FileOutputStream(wf), 8 * 1024);
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					byte[] b = new byte[READ_LEN];
					// Copies the array in 4 KiB chunks through an 8 KiB buffer; finally closes the
					// stream even if a write fails, and the catch only prints, so size may count a
					// partial write.
					int len = in.read(b);
					while (len != -1) {
						buf.write(b, 0, len);
						size += len;
						len = in.read(b);
					}
					buf.flush();
				} finally {
					buf.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	/**
	 * Writes a voice clip to getVoiceFile(voiceId), replacing any earlier file; on failure, null
	 * data included, the file is deleted again and the logged size may be partial.
	 */
	public void cacheVoice(byte[] data, String voiceId) {
		if (checkCanCache("voice")) {
			final String filePath = getVoiceFile(voiceId);
			final File wf = new File(filePath);
			if (wf.exists()) {
				wf.delete();
				Log.i(PhotoCache.class.getName(), "delete file :" + filePath);
			}

			final int READ_LEN = 4 * 1024;
			long size = 0;
			try {

				wf.createNewFile();
				BufferedOutputStream buf = new BufferedOutputStream(
						new FileOutputStream(wf), 8 * 1024);
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					byte[] b = new byte[READ_LEN];
					int len = in.read(b);
					while (len != -1) {
						buf.write(b, 0, len);
						size += len;
						len = in.read(b);
					}
					buf.flush();
				} finally {
					buf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				wf.delete();
			}
			Log.i(PhotoCache.class.getName(), "write file :" + filePath
					+ " size " + size);
		}
	}

	public Bitmap getPhotoCache(String photoUrl, String photo_type) {
		Bitmap bitmap = null;
		if (checkCanCache(photo_type)) {
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			final String filePath = CACHE_DIR_PATH + photo_type + "/"
					+ fileName;
			FileInputStream in;
			try {
				in = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				return bitmap;
			}

			BitmapFactory.Options ops = new BitmapFactory.Options();
			// inPurgeable lets the system reclaim the decoded pixels under memory pressure;
			// inTempStorage gives the decoder a 4 KiB scratch buffer.
			ops.inPurgeable = true;
			ops.inTempStorage = new byte[4 * 1024];
			try {
				bitmap = BitmapFactory.decodeStream(in, null, ops);
			} catch (OutOfMemoryError e) {
				System.out.println("memory can use  "
						+ Runtime.getRuntime().totalMemory() + " bytes");
				Log.i(PhotoCache.class.getName(),
						"decode  image :" + e.fillInStackTrace());
				// Running out of memory while decoding ends the app's own process instead of
				// returning.
				android.os.Process.killProcess(android.os.Process.myPid());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap == null) {
				Log.i(PhotoCache.class.getName(), "decode bitmap error :"
						+ bitmap);
			}
		}
		return bitmap;
	}

	public boolean removePhoto(String photoUrl, String photo_type) {
		String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
		if (fileName.indexOf('?') != -1) {
			fileName = fileName.substring(0, fileName.indexOf('?'));
		}
		final String filePath = CACHE_DIR_PATH + photo_type + fileName;
		final File wf = new File(filePath);
		return wf.delete();
	}

	public boolean isPhotoCached(String photoUrl, String photo_type) {
		boolean flag = false;
		if (checkCanCache(photo_type)) {
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			final String filePath = CACHE_DIR_PATH + photo_type + fileName;
			final File wf = new File(filePath);
			flag = wf.exists();

		}
		return flag;
	}

	public static boolean isVoiceCached(String voiceId) {
		final String filePath = CACHE_DIR_PATH + "voice/" + voiceId;
		final File file = new File(filePath);
		return file.exists();
	}

	public static String getVoiceFile(String voiceId) {
		return CACHE_DIR_PATH + "voice/" + voiceId;
	}
}
