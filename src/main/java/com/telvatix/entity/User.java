package com.telvatix.entity;

/**
 * A user: a row of the user table.
 */
public class User {
	private String user_id;
	private String username;
	private String mobile;
	private String password;
	public String getUser_id() {
		return user_id;
	}
	public String getUsername() {
		return username;
	}
	public String getMobile() {
		return mobile;
	}
	public String getPassword() {
		return password;
	}
}
