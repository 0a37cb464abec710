/*
 * Invites contacts to a meeting by posting its identifier and a JSON array describing the selected
 * contacts. convertJson returns null, so no result is kept.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.text.TextUtils;

import com.telvatix.common.http.Task;
import com.telvatix.entity.SelectContact;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add conference members<br>
 * <br>
 */
public class AddMemberTask extends AbstractTask implements Task {

	private String meetingId;
	private List<SelectContact> datas;

	/**
	 * @param meetingId
	 *            The meeting reservation id
	 * @param datas
	 *            The attendees info
	 */
	public AddMemberTask(Context context, String meetingId,
			List<SelectContact> datas) {
		super(context, RequestUrl.inviteContact);
		this.meetingId = meetingId;
		this.datas = datas;
	}

	@Override
	public void addRequestParams() {
		params.put("conferenceIdentifier", meetingId);
		params.put("data", getParamsJson());
	}

	/**
	 *
	 * @return JSON string
	 */
	private String getParamsJson() {
		// Every element holds "phone"; contacts with a corporate contact sid also get "id" and
		// "type" 1. For example, two contacts, the first with sid "s1", give
		// [{"id":"s1","type":1,"phone":"n1"},{"phone":"n2"}].
		JSONArray jsonArr = new JSONArray();
		for (SelectContact data : datas) {
			JSONObject json = new JSONObject();
			try {
				if (!TextUtils.isEmpty(data.getCorpContactSid())) {
					json.put("id", data.getCorpContactSid());
					json.put("type", 1);
				}
				json.put("phone", data.getNum());
				jsonArr.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr.toString();
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		return null;
	}
}
