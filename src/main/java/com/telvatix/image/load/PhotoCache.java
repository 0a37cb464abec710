/*
 * Keeps downloaded photos and voice clips as files in per-type folders under CACHE_DIR_PATH on
 * external storage. A photo's file name is the last path segment of its URL with any query
 * dropped, and doCache, getPhotoCache, isPhotoCached and removePhoto share this rule so they find
 * one file. cleanPhotoCache trims each type folder to its count in cacheLimit by deleting the
 * oldest files. checkCacheSizeOverFlow compares the size of the whole tree with a 20 MB limit.
 * Voice files live under voice/ and are named by their id.
 */
package com.telvatix.image.load;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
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

/**
 * 缓存管理
 */
public class PhotoCache {
	public static String CACHE_DIR_PATH = Environment.getExternalStorageDirectory().toString()+"/fezo/.businesscall/";

	/**
	 * Maximum file count per type folder, keyed by folder name; a folder with no entry here is
	 * cleaned with limit 0 in cleanPath.
	 */
	private static final Map<String, Integer> cacheLimit = new HashMap<String, Integer>();
	static {
		cacheLimit.put("photo", 300);
		cacheLimit.put("userPhoto", 300);
		cacheLimit.put("popular", 200);
		cacheLimit.put("near", 50);
		cacheLimit.put("topic", 100);
		cacheLimit.put("latest", 50);
		cacheLimit.put("tag", 200);
		cacheLimit.put("homePage", 250);
		cacheLimit.put("otherUserPhoto", 300);
		cacheLimit.put("otherUserPhoto", 300);
		cacheLimit.put("voice", 200);
	}
	/**
	 * 20 MB, the limit checkCacheSizeOverFlow compares the cache's files against.
	 */
	private long disk_cache_space = 20 * 1024 * 1024;//缓存上限20M

	/**
	 * Creates the type folder when it is missing, so isPhotoCached and getPhotoCache create it
	 * too; returns false only when the folder is absent and mkdirs fails.
	 */
	public boolean checkCanCache(String photo_type) {
		String cache_path = CACHE_DIR_PATH + photo_type;
		File cacheDir = new File(cache_path);
		return cacheDir.exists() && cacheDir.isDirectory() ? true : cacheDir.mkdirs();
	}

	public boolean checkCacheSizeOverFlow() {
		return sizeOf(new File(CACHE_DIR_PATH)) > disk_cache_space;
	}

	/**
	 * Bytes of the file, or of all files under the directory.
	 */
	private long sizeOf(File path) {
		File[] files = path.listFiles();
		if (files == null) {
			return path.length();
		}
		long size = 0;
		for (File file : files) {
			size += sizeOf(file);
		}
		return size;
	}

	/**
	 * 清除图片缓存;超过各类型限额，则删除最早修改的部分缓存
	 */
	public void cleanPhotoCache() {
		File rootCachePath = new File(CACHE_DIR_PATH);
		if (!rootCachePath.exists()) {
			return;
		}
		File[] subPaths = rootCachePath.listFiles();
		if (subPaths == null) {
			return;
		}
		for (File path : subPaths) {
			//根据不同类型的依据最后修改时间清除限额的垃圾
			Integer limit = cacheLimit.get(path.getName());
			// These two folders hold subfolders, and cleanMtiPath applies the limit to each
			// subfolder on its own.
			if (path.getName().equals("tag") || path.getName().equals("homePage")) {
				cleanMtiPath(path, limit);
			} else {
				cleanPath(path, limit);
			}
		}
	}

	private void cleanMtiPath(File path, Integer limit) {
		File[] subPaths = path.listFiles();
		if (subPaths == null) {
			return;
		}
		for (File tagPath : subPaths) {
			cleanPath(tagPath, limit);
		}
	}

	private void cleanPath(File path, Integer limit) {
		// A folder with no cacheLimit entry gets limit 0, so all its files are deleted and then
		// the folder itself; a plain file at the root lists as null and is deleted the same way.
		if (limit == null) {
			limit = 0;
		}
		File[] photos = path.listFiles();
		if (photos != null) {
			if (photos.length <= limit) {
				return;
			}
			// Files sort oldest modification time first. The name keeps files with the same
			// timestamp apart in the map.
			SortedMap<String, File> map = new TreeMap<String, File>();
			for (File photo : photos) {
				// Zero-padding to 19 digits makes string order match time order: 5 becomes
				// 0000000000000000005, which sorts before 0000000000000000012.
				map.put(String.format("%019d", photo.lastModified()) + photo.getName(), photo);
			}
			// Example: 320 files with limit 300 gives removeSize 20, so the 20 oldest entries are
			// deleted and the loop passes over the rest.
			int removeSize = photos.length - limit;
			int counter = 0;
			for (Map.Entry<String, File> entry : map.entrySet()) {
				if (counter < removeSize) {
					entry.getValue().delete();
					counter++;
				}
			}
			Log.i(PhotoCache.class.getName(), "clean " + path.getName() + " count :" + removeSize);
		}
		if (limit == 0) {
			path.delete();
		}
	}


	public static void cleanPopularCache(Set<String> urls) {

		for (String url : urls) {
			// Deletes, in the popular folder, the file named by the text after each URL's last
			// slash.
			File file = new File(CACHE_DIR_PATH + PhotoType.popular + "/" + url.substring(url.lastIndexOf("/")));
			file.delete();
		}
	}

	public static void cleanTagCache(List<String> list) {
		for (String tag : list) {
			// Each tag names an entry directly under the tag folder.
			File file = new File(CACHE_DIR_PATH + PhotoType.tag + "/" + tag);
			file.delete();
		}
	}
	
	
	/**
	 * 缓存文件
	 * @param photoUrl
	 * @param photo_type
	 * @param data
	 * @return 0：缓存失败
	 */
	public long doCache(String photoUrl, String photo_type, byte[] data) {
		if (checkCanCache(photo_type) && data != null) {
			// fileName keeps its leading slash: a photoUrl ending in /b.jpg?v=2 gives /b.jpg once
			// the query is cut, so for type photo filePath ends in photo/b.jpg.
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			long size = 0;
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			String filePath = CACHE_DIR_PATH + photo_type + fileName;

			File wf = new File(filePath);
			if (wf.exists()) {
				wf.delete();
				Log.i(PhotoCache.class.getName(), "delete file :" + filePath);

			}

			try {
				wf.createNewFile();
				BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(wf), 8192);
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					byte[] b = new byte[4096];
					for (int len = in.read(b); len != -1; len = in.read(b)) {
						buf.write(b, 0, len);
						size += len;
					}
					buf.flush();
				} finally {
					buf.close();
				}
				// Returns the bytes written; an empty data array writes an empty file yet also
				// returns 0, the same as a failure.
				return size;
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return 0;
	}
	
	/**
	 * 缓存语音
	 * @param data
	 * @param voiceId
	 */
	public void cacheVoice(byte[] data, String voiceId) {
		String photo_type = "voice";
		if (checkCanCache(photo_type)) {
			// voiceId is used as the file name as it stands, matching the path isVoiceCached
			// checks.
			String filePath = getVoiceFile(voiceId);
			
			File wf = new File(filePath);
			if (wf.exists()) {
				wf.delete();
				Log.i(PhotoCache.class.getName(), "delete file :" + filePath);

			}

			long size = 0;
			try {
				wf.createNewFile();
				BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(wf), 8192);
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					byte[] b = new byte[4096];
					for (int len = in.read(b); len != -1; len = in.read(b)) {
						buf.write(b, 0, len);
						size += len;
					}
					buf.flush();
				} finally {
					buf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A partial file would pass isVoiceCached.
				wf.delete();
			}
			// Logs even after a failure, with the byte count reached before it.
			Log.i(PhotoCache.class.getName(), "write file :" + filePath + " size "+size);
		} 
	}

	public Bitmap getPhotoCache(String photoUrl, String photo_type) {
		Bitmap bitmap = null;
		if (checkCanCache(photo_type)) {
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			String filePath = CACHE_DIR_PATH+photo_type+"/"+fileName;
			FileInputStream in;
			try {
				in = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				// A missing file is a cache miss and yields null.
				return bitmap;
			}
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// inPurgeable lets the platform drop the decoded pixels under memory pressure and
			// decode them again later; inTempStorage supplies a 4 KB decode buffer.
			ops.inPurgeable = true;
			ops.inTempStorage = new byte[1024 * 4];
			try {
				bitmap = BitmapFactory.decodeStream(in, null, ops);
			} catch (OutOfMemoryError error) {
				// 内存不足
				System.out.println("memory can use  " + Runtime.getRuntime().totalMemory() + " bytes");
				Log.i(PhotoCache.class.getName(), "decode  image :" + error.fillInStackTrace());
				// 杀死该应用进程
				android.os.Process.killProcess(android.os.Process.myPid());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// decodeStream returns null for data it cannot decode;
			// AsyncImageLoader.loadPhotoFromCache then removes the file.
			if (bitmap == null) {
				Log.i(PhotoCache.class.getName(), "decode bitmap error :" + bitmap);
			}
		}
		return bitmap;
	}

	public boolean removePhoto(String photoUrl, String photo_type) {
		String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
		if (fileName.indexOf('?') != -1) {
			fileName = fileName.substring(0, fileName.indexOf('?'));
		}
		String filePath = CACHE_DIR_PATH+photo_type+fileName;
		File dest = new File(filePath);
		// Returns false when no file was there or it could not be deleted.
		return dest.delete();
	}

	public boolean isPhotoCached(String photoUrl, String photo_type) {
		if (checkCanCache(photo_type)) {
			String fileName = photoUrl.substring(photoUrl.lastIndexOf("/"));
			if (fileName.indexOf('?') != -1) {
				fileName = fileName.substring(0, fileName.indexOf('?'));
			}
			String filePath = CACHE_DIR_PATH+photo_type+fileName;
			// Only presence is checked, so a file that does not decode still counts as cached.
			return new File(filePath).exists();
		}
		return false;
	} 

	public static boolean isVoiceCached(String voiceId) {
		String filePath = CACHE_DIR_PATH + "voice/" + voiceId;
		return new File(filePath).exists();
	}
	
	/**
	 * The same path that isVoiceCached checks.
	 */
	public static String getVoiceFile(String voiceId) {
		return CACHE_DIR_PATH + "voice/" + voiceId;
	}
	
}
