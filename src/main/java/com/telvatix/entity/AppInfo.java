/*
 * Plain holder of the server's app description, filled field by field through its setters. Only
 * appUrl, desc and version have getters.
 */
package com.telvatix.entity;

/**
 * The newest version of this app as the update server describes it.
 */
public class AppInfo {
	private String id;
	private String appUrl;
	private String datetime;
	private String desc;
	private String logoUrl;
	private String name;
	private String packname;
	private String size;
	/**
	 * Kept as a String, so any comparison with the installed version is left to whoever reads it.
	 */
	private String version;
	private boolean sso;
	public void setId(String id) {
		this.id = id;
	}
	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPackname(String packname) {
		this.packname = packname;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setSso(boolean sso) {
		this.sso = sso;
	}
}
