/*
 * Asks the server to send a code to a mobile number, posted as the mobile parameter. convertJson
 * returns null on success and the server's error_msg otherwise, or an empty string when that field
 * is absent.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCodeTask extends AbstractTask implements Task {

	private String mobile;

	public SendCodeTask(Context context, String mobile) {
		super(context, RequestUrl.sendcode);
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	@Override
	public void addRequestParams() {
		params.put("mobile", mobile);
	}

	@Override
	public Object convertJson(JSONObject json) throws JSONException {
		// getInt throws JSONException when retCode is missing.
		Integer code = json.getInt("retCode");
		if (code != ReturnCode.success) {
			return json.optString("error_msg");
		} else {
			return null;
		}
	}

}
