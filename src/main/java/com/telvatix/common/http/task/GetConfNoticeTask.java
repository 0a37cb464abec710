/*
 * Fetches conference notices by a server cursor, 20 per request, and stores each one through
 * ConfNoticeDao. It saves the new cursor in TeleconferencePreferences and returns the server's
 * hasMore flag.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.text.TextUtils;

import com.telvatix.businesscall.database.ConfNoticeDao;
import com.telvatix.common.http.Task;
import com.telvatix.entity.ConfNotice;
import com.telvatix.preferences.TeleconferencePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConfNoticeTask extends AbstractTask implements Task {
	private String cursor;
	private int limit;

	private static final int DEFAULT_LENGTH = 20;

	public GetConfNoticeTask(Context context, String cursor) {
		super(context, RequestUrl.getconfnotice);
		this.cursor = cursor;
		this.limit = DEFAULT_LENGTH;
	}

	@Override
	public void addRequestParams() {
		// A null cursor is left out of the request; an empty string is still sent.
		if (cursor != null) {
			params.put("cursor", cursor);
		}
		if (limit > 0) {
			params.put("limit", String.valueOf(limit));
		}
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		String cursor = o.optString("cursor");
		// The stored cursor is replaced only when the reply has a non-empty one, so a reply
		// without a cursor keeps the previous position.
		if (!TextUtils.isEmpty(cursor)) {
			TeleconferencePreferences.setNoticeCursor(cursor);
			TeleconferencePreferences.save();
		}
		boolean hasMore = o.optBoolean("hasMore");

		// smsList is optional; without it nothing is stored and hasMore is still returned.
		JSONArray noticeArrays = o.optJSONArray("smsList");
		if (noticeArrays != null) {
			int noticeCount = noticeArrays.length();
			ConfNoticeDao dao = new ConfNoticeDao(context);
			for (int i = 0; i < noticeCount; i++) {
				JSONObject noticeObj = noticeArrays.getJSONObject(i);
				ConfNotice notice = new ConfNotice();
				notice.setServer_id(noticeObj.getString("id"));
				notice.setNotice(noticeObj.getString("content"));
				notice.setDate(noticeObj.getLong("time"));
				dao.put(notice);
			}
		}
		return hasMore;
	}
}
