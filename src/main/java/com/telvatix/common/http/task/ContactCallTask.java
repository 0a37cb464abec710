package com.telvatix.common.http.task;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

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
		super(context, "/task/contact!call.action");
		this.mobile = mobile;
	}

	@Override
	public void addRequestParams() {
		String str = PhoneNumberUtils
				.stripSeparators(mobile);
		if (str != null && str.startsWith("+86")) {
			str = str.substring(3);
		} else if (str != null && str.startsWith("+")) {
			str = str.substring(1);
		}
		params.put("mobile",str);
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		Integer retCode = jsonObj.getInt("retCode");
		if (retCode ==0) {
			return null;
		} else {
			return jsonObj.optString("error_msg");
		}

	}
}
