/*
 * Shows an update prompt dialog when run. The message lists the current and latest version names
 * and the feature text, all taken from the inherited getters. The confirm button starts a download
 * of the update URL, and the cancel button only closes the dialog.
 */
package com.software.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.telvatix.util.AppFileDownUtils;

public class BaseUpdateRunnable extends AbstractRunnable{

	private Context context;
	
	public BaseUpdateRunnable(Context context){
		this.context = context;
	}
	
	/**
	 * 弹出对话框，提示用户更新APP
	 */
	@Override
	public void run() {
		AlertDialog.Builder updateBuilder = new AlertDialog.Builder(context);
		updateBuilder.setTitle("更新提示");
		updateBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		String msg ="当前版本号：" + getCurVersionName() + "\n最新版本号：" + getVersionName();
        // Null or empty feature text falls back to a generic "new version found, please update"
        // line. Otherwise the text follows a "main changes" heading.
        if (TextUtils.isEmpty(getFeature())) {
            msg += "\n发现新版本，请更新！";
        } else {
            msg += "\n更新主要内容：";
            msg += "\n" + getFeature();
        }
		updateBuilder.setMessage(msg);
		// The URL is read once into a final local so the anonymous click listener can capture it.
		final String downloadUrl = getUrl();
		updateBuilder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// new Handler() binds to the looper of the thread running this click callback. The
				// downloader gets a fixed APK file name.
				AppFileDownUtils utils = new AppFileDownUtils(context, new Handler(), downloadUrl,"FezoEcpCall.apk");
				utils.start();
			}
		});

		updateBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = updateBuilder.create();
		dialog.show();
	}

}
