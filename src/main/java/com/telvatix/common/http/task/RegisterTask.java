/*
 * Collects the five registration fields through setters, puts them into params under fixed keys
 * for RequestUrl.register, and reads the JSON reply as null on success or as the server's error
 * message otherwise.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a trial account with the mobile number and the code sent to it.
 */
public class RegisterTask extends AbstractTask implements Task {
	private String mobile;
	private String password;
	private String name;
	private String companyName;
	private String captcha;

	/**
	 * Only the URL is fixed here; call the setters before addRequestParams runs, or the fields it
	 * reads are still null.
	 */
	public RegisterTask(Context context) {
		super(context, RequestUrl.register);
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	@Override
	public void addRequestParams() {
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("name", name);
		params.put("companyName", companyName);
		params.put("captcha", captcha);
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		// A failure reply without error_msg yields an empty string, not null, so callers can test
		// for null alone.
		if (o.getInt("retCode") != ReturnCode.success) {
			return o.optString("error_msg");
		} else {
			return null;
		}
	}
}
