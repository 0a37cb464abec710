/*
 * Puts the old and the new password into params under fixed keys for RequestUrl.resetpwd, and
 * reads the JSON reply as null on success or as the server's error message.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the logged-in account, given the old one.
 */
public class ReSetPwdTask extends AbstractTask implements Task {
	private String oldPwd;
	private String newPwd;

	public ReSetPwdTask(Context context, String oldPwd, String newPwd) {
		super(context, RequestUrl.resetpwd);
		this.oldPwd = oldPwd;
		this.newPwd = newPwd;
	}

	@Override
	public void addRequestParams() {
		params.put("oldPwd", oldPwd);
		params.put("newPwd", newPwd);
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		// A reply without retCode throws JSONException; a failure without error_msg gives an empty
		// string, so only null means success.
		if (o.getInt("retCode") != ReturnCode.success) {
			return o.optString("error_msg");
		} else {
			return null;
		}
	}
}
