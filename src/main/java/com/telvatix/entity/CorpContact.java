/*
 * Plain holder of one directory person, including its pinyin and t9 search keys and a delete flag.
 * hashCode uses the same three fields as equals, so HashSet and HashMap lookups agree with equals.
 * Changing any of those fields through a setter while the object sits in such a set changes its
 * hash, and the set can then no longer find it.
 */
package com.telvatix.entity;

import java.util.Objects;

/**
 * A company-directory person: a row of corp_contact.
 */
public class CorpContact {
	/**
	 * Local row id. It has only a setter and takes no part in equals.
	 */
	private long _id;
	private String sId;
	private String name;
	private String mobile;
	private String email;
	private String department;
	private String photoUrl;
	private String pinyin;
	private String t9;
	private String type;
	private String address;
	private int sex;
	/**
	 * Marks the person as deleted. equals ignores it, so a deleted copy and a live copy of the
	 * same person compare equal.
	 */
	private boolean delete;
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getSId() {
		return sId;
	}
	public void setSId(String sId) {
		this.sId = sId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	public String getT9() {
		return t9;
	}
	public void setT9(String t9) {
		this.t9 = t9;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public boolean isDelete() {
		return delete;
	}
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	/** The same person: same server id, name and mobile, whatever the row it was read from. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CorpContact)) {
			return false;
		}
		CorpContact c = (CorpContact) o;
		// Objects.equals treats two nulls as equal, so two contacts with no server id, name or
		// mobile compare equal.
		return Objects.equals(sId, c.sId) && Objects.equals(name, c.name) && Objects.equals(mobile, c.mobile);
	}
	@Override
	public int hashCode() {
		return Objects.hash(sId, name, mobile);
	}
}
