/*
 * Books a teleconference with an optional title, a time and a participant list sent as a JSON
 * array string. convertJson returns the meetingId on success or the server's msg otherwise;
 * getString throws if the expected key is missing.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;
import com.telvatix.entity.SelectContact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConferenceTask extends AbstractTask implements Task {
	private String subject;
	private long time;
	private ArrayList<SelectContact> datas;

	public OrderConferenceTask(Context context, String subject, long time,
			ArrayList<SelectContact> datas) {
		super(context, RequestUrl.orderTeleconference);
		this.subject = subject;
		this.time = time;
		this.datas = datas;
	}

	@Override
	public void addRequestParams() {
		if (!TextUtils.isEmpty(subject)) {
			params.put("title", subject);
		}
		// The time is sent as the decimal form of the long as given, with no unit conversion.
		params.put("time", String.valueOf(time));
		params.put("data", getParamsJson());
	}

	private String getParamsJson() {
		JSONArray array = new JSONArray();
		for (SelectContact item : datas) {
			JSONObject obj = new JSONObject();
			try {
				// Directory contacts go as an id with type 1. Others go only as a phone with
				// separators, a leading +86 or any other leading + removed, so "+1 555" becomes
				// "1555".
				if (!TextUtils.isEmpty(item.getCorpContactSid())) {
					obj.put("id", item.getCorpContactSid());
					obj.put("type", 1);
				} else {
					String phone = PhoneNumberUtils.stripSeparators(item
							.getNum());
					if (phone != null && phone.startsWith("+86")) {
						phone = phone.substring(3);
					} else if (phone != null && phone.startsWith("+")) {
						phone = phone.substring(1);
					}
					obj.put("phone", phone);
				}
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array.toString();
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		int retCode = o.getInt("retCode");
		String msg = "";
		if (retCode == ReturnCode.success) {
			msg = o.getString("meetingId");
		} else {
			msg = o.getString("msg");
		}
		return msg;
	}

}
