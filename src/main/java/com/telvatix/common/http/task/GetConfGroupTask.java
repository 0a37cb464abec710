/*
 * Fetches all conference groups and replaces the local table with them. convertJson deletes every
 * stored row, then inserts one row per group member carrying the group's id and name. No request
 * parameters are sent, and a completed parse returns null.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.businesscall.database.ConfGroupDao;
import com.telvatix.common.http.Task;
import com.telvatix.entity.ConfGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConfGroupTask extends AbstractTask implements Task {
	public GetConfGroupTask(Context context) {
		super(context, RequestUrl.conferenceGroup);
	}

	@Override
	public void addRequestParams() {
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		String group_id;
		String group_name;
		JSONArray group_array;
		String member_id;
		String member_phone;
		String member_name;
		JSONArray member_array;
		ConfGroupDao dao = new ConfGroupDao(context);
		// Clearing happens before parsing, so a JSONException partway through leaves only the
		// groups inserted so far.
		dao.deleteAll();
		
		group_array = o.getJSONArray("groups");
		for (int i = 0; i < group_array.length(); i++) {
			JSONObject obj = group_array.getJSONObject(i);
			group_id = obj.getString("id");
			group_name = obj.getString("name");
			member_array = obj.getJSONArray("members");
			ConfGroup confGroup = new ConfGroup(group_id,group_name);
			for (int j = 0; j < member_array.length(); j++) {
				JSONObject member_obj = member_array.getJSONObject(j);
				member_id = member_obj.getString("id");
				member_phone = member_obj.getString("mobile");
				member_name = member_obj.getString("name");
				// One ConfGroup per group is reused; its member fields are overwritten before each
				// insert, and a group with no members adds no row.
				confGroup.setMember_id(member_id);
				confGroup.setMember_name(member_name);
				confGroup.setMember_phone(member_phone);
				dao.insert(confGroup);			}
		}
		return null;
	}
}
