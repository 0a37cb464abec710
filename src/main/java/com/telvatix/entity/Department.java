/*
 * Plain holder of one directory node. parent_id is a String like server_id, while the local _id is
 * a long.
 */
package com.telvatix.entity;

/**
 * A node of the company directory tree: a row of department.
 */
public class Department {
	/**
	 * Local row id, which has a setter only.
	 */
	private long _id;
	private String server_id;
	private String name;
	private String parent_id;
	/**
	 * The isParent and delete flags are stored as set; nothing here derives them from other rows.
	 */
	private boolean isParent;
	private boolean delete;
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getServer_id() {
		return server_id;
	}
	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParent_id() {
		return parent_id;
	}
	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}
	public boolean isParent() {
		return isParent;
	}
	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}
	public boolean isDelete() {
		return delete;
	}
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
}
