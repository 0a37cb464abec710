/*
 * Requests a verification code for a mobile number. convertJson returns the server's error_msg
 * when retCode is not success and null on success, so a non-null result means failure, even an
 * empty message.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCaptchaTask extends AbstractTask implements Task {
	private String mobile;

	public GetCaptchaTask(Context context, String mobile) {
		super(context, RequestUrl.getCaptcha);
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
	public Object convertJson(JSONObject o) throws JSONException {

		Integer retCode = o.getInt("retCode");
		if (retCode != ReturnCode.success) {
            return o.optString("error_msg");
		} else {
			return null;
		}
	}
}
