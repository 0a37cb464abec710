/*
 * Each object carries the group's server id and name, fixed at construction, plus one member's id,
 * name and phone set afterwards. A group with several members is therefore several objects that
 * share the first two values.
 */
package com.telvatix.entity;

/**
 * One member of a conference group: a row of conf_group.
 */
public class ConfGroup {
	private String server_id;
	private String name;
	private String member_id;
	private String member_name;
	private String member_phone;
	public ConfGroup(String server_id, String name) {
		this.server_id = server_id;
		this.name = name;
	}
	public String getServer_id() {
		return server_id;
	}
	public String getName() {
		return name;
	}
	public String getMember_id() {
		return member_id;
	}
	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}
	public String getMember_name() {
		return member_name;
	}
	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}
	public String getMember_phone() {
		return member_phone;
	}
	public void setMember_phone(String member_phone) {
		this.member_phone = member_phone;
	}
}
