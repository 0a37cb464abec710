/*
 * Asks the server to delete the conference group with the given id. convertJson returns the
 * server's error_msg when retCode is not success and null when it is, giving an empty string if
 * the message is missing.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteConfGroupTask extends AbstractTask implements Task {
	private String groupId;
	
	public DeleteConfGroupTask(Context context,String groupId) {
		super(context, RequestUrl.deleteconferenceGroup);
		this.groupId = groupId;
	}

	@Override
	public void addRequestParams() {
		params.put("groupId", groupId);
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
