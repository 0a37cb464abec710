/*
 * Uploads contacts as a JSON array of mobile and name objects under the data parameter; the reply
 * is ignored and convertJson always returns null.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.Task;
import com.telvatix.entity.Contact;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadContactsTask extends AbstractTask implements Task {

	private List<Contact> conList;

	public UploadContactsTask(Context context, List<Contact> conList) {
		super(context, RequestUrl.uploadContactUrl);
		this.conList = conList;
	}

	private String buildJson(List<Contact> conList) {
		JSONArray jsonArray = new JSONArray();
		for (Contact con : conList) {
			JSONObject obj = new JSONObject();
			try {
				// org.json drops a key whose value is null, so a contact without a phone or name
				// is sent without that field.
				obj.put("mobile", con.getPhone());
				obj.put("name", con.getName());
				jsonArray.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray.toString();
	}

	@Override
	public void addRequestParams() {
		String json = buildJson(conList);
		params.put("data", json);
	}

	@Override
	public Object convertJson(final JSONObject json) throws JSONException {
		return null;
	}

}
