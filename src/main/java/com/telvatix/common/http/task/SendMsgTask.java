/*
 * Puts the message text into params and the whole list of numbers into listParams under the single
 * key mobile, for RequestUrl.sendMsg; the reply reads as null on success or as the server's error
 * message.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the server send one text message to several mobile numbers.
 */
public class SendMsgTask extends AbstractTask implements Task {
	private String content;
	private ArrayList<String> mobiles;

	public SendMsgTask(Context context, String content, ArrayList<String> mobiles) {
		super(context, RequestUrl.sendMsg);
		this.content = content;
		this.mobiles = mobiles;
	}

	@Override
	public void addRequestParams() {
		params.put("content", content);
		listParams.put("mobile", mobiles);
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		// A reply missing retCode throws JSONException rather than counting as a failure.
		if (o.getInt("retCode") != ReturnCode.success) {
			return o.optString("error_msg");
		} else {
			return null;
		}
	}
}
