/*
 * Resets a password by sending the mobile number, the verification code as authCode and the new
 * password as newPwd. convertJson returns the server's error_msg on failure or null on success.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GetbackPwdTask extends AbstractTask implements Task {
	private String mobile;
	private String code;
	private String newpwd;

	/**
	 * Values can still be changed through the setters until addRequestParams reads them.
	 */
	public GetbackPwdTask(Context context, String mobile, String code,
			String newpwd) {
		super(context, RequestUrl.getbackpwd);
		this.mobile = mobile;
		this.code = code;
		this.newpwd = newpwd;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNewpwd() {
		return newpwd;
	}

	public void setNewpwd(String newpwd) {
		this.newpwd = newpwd;
	}

	@Override
	public void addRequestParams() {
		params.put("mobile", mobile);
		params.put("authCode", code);
		params.put("newPwd", newpwd);
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {

		Integer retCode = o.getInt("retCode");
		// A missing error_msg yields an empty string, which is still non-null and so still signals
		// failure.
		if (retCode != ReturnCode.success) {
			return o.optString("error_msg");
		} else {
			return null;
		}
	}
}
