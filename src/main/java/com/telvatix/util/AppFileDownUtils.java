/*
 * Downloads a file on its own thread into a "download" folder on external storage and reports to
 * the UI thread through the given Handler. run() sends MSG_DOWNING when storage is mounted and
 * lets downloadFile stream the file while it updates an ongoing progress notification. It then
 * opens the saved file as an Android package, or posts a failure notification if the download
 * failed. Whatever happens, the Message in msg is sent from the finally block with MSG_FINISH or
 * MSG_FAILURE.
 */
package com.telvatix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvatix.businesscall.R;
import com.telvatix.common.http.NetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载App文件类
 * 
 */
public class AppFileDownUtils extends Thread {

	private final String APP_FOLDER = "download"; // The folder name of app.
	
	/**
	 * Failure is 2 and finish is 3, so the numbers do not follow the order of the steps; handlers
	 * compare against the names.
	 */
	public static final int MSG_UNDOWN = 0; // not download message.
	public static final int MSG_DOWNING = 1; // downloading message.
	public static final int MSG_FINISH = 3; // download finish message.
	public static final int MSG_FAILURE = 2; // download fail message.

	private Context mContext; // context
	private Handler mHandler; // This handler is form UI thread.
	private String mDownloadUrl; // download url.
	private String mFileName; // store file name.
	private Notification mDownNotification; // notification
	private PendingIntent mDownPendingIntent; // pending intent
	private NotificationManager mNotifManager; // notification manager.
	private RemoteViews mContentView; // The download message's layout.
	/**
	 * Created in the constructor; run() sets its what field on each outcome and sends it in the
	 * finally block.
	 */
	private Message msg; // This message will sending to UI thread.

	/**
	 * constructor，if we use this way to update App，we only need the final update file 's
	 * download address.
	 * 
	 * @param context
	 *            context
	 * @param handler
	 *            This handler is form UI thread.
	 * @param downloadUrl
	 *            download url.
	 * @param fileName
	 *            store file name.
	 */
	public AppFileDownUtils(Context context, Handler handler, String downloadUrl, String fileName) {
		this.mContext = context;
		this.mHandler = handler;
		this.mDownloadUrl = downloadUrl;
		this.mFileName = fileName;
		this.mNotifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		msg = new Message();
	}

	@Override
	public void run() {
		try {
			// Without mounted external storage, no download is tried: the storage state string is
			// toasted through the handler's thread and failure is reported.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Message downingMsg = new Message();
				downingMsg.what = MSG_DOWNING;
				mHandler.sendMessage(downingMsg);

				File sdcardDir = Environment.getExternalStorageDirectory();
				File folder = new File(sdcardDir + File.separator + APP_FOLDER);
				if (!folder.exists()) {
					folder.mkdir();
				}
				File saveFilePath = new File(folder, mFileName);
				//设置notification的图标和文字
				mDownNotification = new Notification(android.R.drawable.stat_sys_download, mContext.getString(R.string.str_download), System.currentTimeMillis());
				mDownNotification.flags = Notification.FLAG_ONGOING_EVENT;
				mDownNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mContentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify);
				mContentView.setImageViewResource(R.id.down_iv, android.R.drawable.stat_sys_download);

				mDownPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);

				boolean downSuc = downloadFile(mDownloadUrl, saveFilePath);
				if (downSuc) {
					msg.what = MSG_FINISH;
					/**
					 * Open file.
					 */
					Intent intent = new Intent(Intent.ACTION_VIEW);      
					// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an activity;
					// the intent asks the system to open the saved file with the package MIME
					// type.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(saveFilePath), "application/vnd.android.package-archive"); 
					mContext.startActivity(intent);
				} else {
					msg.what = MSG_FAILURE;
					//设置notification的图标和文字
					Notification failDown = new Notification(android.R.drawable.stat_sys_download_done, "下载失败", System.currentTimeMillis());
					failDown.flags = Notification.FLAG_AUTO_CANCEL;
					PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
					failDown.setLatestEventInfo(mContext, "下载失败", null, contentIntent); // 显示在通知栏上的信息
					// The failure notice uses a different id from the progress notification, which
					// uses R.id.down_iv, so it is shown as a separate notification.
					mNotifManager.notify(R.drawable.ic_launcher, failDown);
				}
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, Environment.getExternalStorageState(), Toast.LENGTH_SHORT).show();
					}
				});
				msg.what = MSG_FAILURE;
			}
		} catch (Exception e) {
			Log.e("DownApp", "AppFileDownUtils catch Exception:", e);
			msg.what = MSG_FAILURE;
		} finally {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 下载文件，写入目标文件中
	 * 
	 * @param urlStr
	 *            url.
	 * @param file
	 *            destination file.
	 * @return true:download success,false:download fail.
	 */
	public boolean downloadFile(String urlStr, File file) {
		try {
			URL url = new URL(urlStr);
			
			// A null connection from NetManager, any status other than 200 and any exception are
			// all reported as a failed download.
			HttpURLConnection connection = NetManager.getHttpURLConnection(mContext, url);
			if(null == connection) {
				return false;
			}
			
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");// 设置以GET方式获取数据
			connection.setDoInput(true);
			
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			
			int size = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024]; // per 1k writes disk.
			int downFileSize = 0;
			int tempProgress = -1;

			while (true) {
				int bytesRead = in.read(buffer);
				if (bytesRead == -1)
					break;
				downFileSize += bytesRead;
				// Progress is a percentage of the announced Content-Length. The notification is
				// redrawn only when progress passes the last shown value by more than 5 points:
				// starting from -1, the first update is at 5% and the next above 10%, rather than
				// once per 1 KB buffer.
				int progress = (int) (downFileSize * 100.0 / size);
				fos.write(buffer, 0, bytesRead);
				synchronized (this) {
					// Once the byte count equals the announced size, the progress notification is
					// cancelled instead of updated.
					if (downFileSize == size) {
						mNotifManager.cancel(R.id.down_iv);
					} else if (tempProgress + 5 < progress) {
						mContentView.setTextViewText(R.id.down_progress_txt, progress + "%");
						mContentView.setProgressBar(R.id.down_progress_bar, 100, progress, false);
						mDownNotification.contentView = mContentView;
						mDownNotification.contentIntent = mDownPendingIntent;
						mNotifManager.notify(R.id.down_iv, mDownNotification);
						tempProgress = progress;
					}
				}
			}
			fos.flush();
			fos.close();
			in.close();
			return true;
		} catch (Exception e) {
			Log.e("DownApp", "downloadFile catch Exception:", e);
			return false;
		}
	}
	
}
