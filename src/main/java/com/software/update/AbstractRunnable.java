/*
 * Holds the four strings an update prompt shows, set through the setters before the Handler runs
 * the subclass's run(). Nothing is checked or defaulted, so a field left unset reads as null.
 */
package com.software.update;

/**
 * 更新提示：带着新版本的说明、下载地址、新版本号和当前版本号，由Handler在UI线程执行。
 */
public abstract class AbstractRunnable implements Runnable {

	private String feature;
	private String url;
	private String versionName;
	private String curVersionName;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getCurVersionName() {
		return curVersionName;
	}

	public void setCurVersionName(String curVersionName) {
		this.curVersionName = curVersionName;
	}
}
