/*
 * Asks the server to place a call to one phone number, normalizing the number first. When retCode
 * is non-zero, the result holds the server's error_msg.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call contact'phone number <br>
 * <br>
 */
public class ContactCallTask extends AbstractTask implements Task {

	private String mobile;

	public ContactCallTask(Context context, String mobile) {
		super(context, RequestUrl.contactCall);
		this.mobile = mobile;
	}

	@Override
	public void addRequestParams() {
		// Separators are stripped before the prefix checks. For example, "+86 12-34" becomes
		// "+861234" and then "1234", while "+44 5" becomes "+445" and then "445".
		String phone = PhoneNumberUtils
				.stripSeparators(mobile);
		if (phone != null && phone.startsWith("+86")) {
			phone = phone.substring(3);
		} else if (phone != null && phone.startsWith("+")) {
			phone = phone.substring(1);
		}
		params.put("mobile",phone);
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		// optString gives an empty string when error_msg is absent, so a failed call yields ""
		// rather than null.
		Integer retCode = jsonObj.getInt("retCode");
		if (retCode == ReturnCode.success) {
			return null;
		} else {
			return jsonObj.optString("error_msg");
		}

	}
}
