package com.software.update;

import android.content.Context;
import android.os.Handler;

/**
 * 版本更新管理的基类：子类决定上次检查更新的时间存放在哪里。
 * Of the constructor's arguments only the Context is used by anything here.
 */
public abstract class UpdateManager {

	private Context context;

	public UpdateManager(String appName, String versionCheckUrl, Context context, Handler handler) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * @return 上次检查更新的时间（毫秒）
	 */
	public abstract long getCheckTime();

	/**
	 * 记下本次检查更新的时间
	 */
	public abstract void saveCheckTime();
}
