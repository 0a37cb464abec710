/*
 * Mutable holder for a notice text, a server_id string and a long date, with no logic beyond its
 * getters and setters.
 */
package com.telvatix.entity;

public class ConfNotice {
	private String notice;
	private String server_id;
	private long date;
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	public String getServer_id() {
		return server_id;
	}
	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
}
