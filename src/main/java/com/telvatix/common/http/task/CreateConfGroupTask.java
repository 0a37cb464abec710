/*
 * Asks the server to create a conference group with a given name and member list, sent as a JSON
 * array string in the data parameter. convertJson turns the reply into an error message on
 * failure, or null on success.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;
import com.telvatix.entity.SelectContact;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateConfGroupTask extends AbstractTask implements Task {
	private String groupName;
	private List<SelectContact> datas;

	public CreateConfGroupTask(Context context, String groupName,List<SelectContact> datas) {
		super(context, RequestUrl.createconferenceGroup);
		this.groupName = groupName;
		this.datas = datas;
	}
	
	@Override
	public void addRequestParams() {
		params.put("groupName", groupName);
		params.put("data",getParamsJson());
	}

	private String getParamsJson() {
		JSONArray array = new JSONArray();
		
		for (SelectContact item : datas) {
			JSONObject obj = new JSONObject();
			try {
				// Directory contacts are identified by their sid under uid; everyone else is sent
				// by name and a normalized phone.
				if (!TextUtils.isEmpty(item.getCorpContactSid())) {
					obj.put("uid", item.getCorpContactSid());
				} else {
					String phone = PhoneNumberUtils.stripSeparators(item
							.getNum());
					// Separators are stripped, then a leading +86 is dropped, else any other
					// leading +. For example, "+86 10-1234" becomes "101234" and "+44 20" becomes
					// "4420".
					if (phone != null && phone.startsWith("+86")) {
						phone = phone.substring(3);
					} else if (phone != null && phone.startsWith("+")) {
						phone = phone.substring(1);
					}
					obj.put("name", item.getName());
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
		Integer retCode = o.getInt("retCode");
		if (retCode != ReturnCode.success) {
			return o.optString("error_msg");
		}else{
			return null;
		}
	}
}
