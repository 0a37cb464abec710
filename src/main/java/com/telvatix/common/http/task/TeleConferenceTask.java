/*
 * Creates a conference call from selected contacts, posting them as a JSON array under data.
 * convertJson returns the ecpId string on success, ReturnCode.server_inner_error when that field
 * is missing, and the server's error_msg otherwise.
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

public class TeleConferenceTask extends AbstractTask implements Task {

	private ArrayList<SelectContact> datas;

	public TeleConferenceTask(Context context, ArrayList<SelectContact> datas) {
		super(context, RequestUrl.teleconference);
		this.datas = datas;
	}

	@Override
	public void addRequestParams() {
		params.put("data", getParamsJson());
	}

	private String getParamsJson() {
		JSONArray array = new JSONArray();
		for (final SelectContact item : datas) {
			JSONObject o = new JSONObject();
			try {
				// Corporate contacts are sent by id with type 1; all others by their cleaned phone
				// number.
				if (!TextUtils.isEmpty(item.getCorpContactSid())) {
					o.put("id", item.getCorpContactSid());
					o.put("type", 1);
				} else {
					String phone = item.getNum();
					phone = PhoneNumberUtils.stripSeparators(phone);
					// The +86 prefix is tested first so it is cut whole; other numbers only lose
					// the plus. Example: +86 139-0000-0000 becomes 13900000000, and +44 20 0000
					// becomes 44200000.
					if (phone != null && phone.startsWith("+86")) {
						phone = phone.substring(3);
					} else if (phone != null && phone.startsWith("+")) {
						phone = phone.substring(1);
					}
					o.put("phone", phone);
				}
				array.put(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array.toString();
	}

	@Override
	public Object convertJson(JSONObject json) throws JSONException {
		Object res = 0;
		int code = json.getInt("retCode");
		if (code == ReturnCode.success) {
			try {
				res = json.getString("ecpId");
			} catch (JSONException e) {
				res = ReturnCode.server_inner_error;
			}

		} else {
			res = json.optString("error_msg");
		}
		return res;
	}

}
