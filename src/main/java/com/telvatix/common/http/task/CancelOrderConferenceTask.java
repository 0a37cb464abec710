package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancel meeting <br>
 * <br>
 */
public class CancelOrderConferenceTask extends AbstractTask implements Task {

	private String meetingId;

	/**
	 * 
	 * @param context
	 *            The context object of caller
	 * @param meetingId
	 *            The meeting reservation id
	 */
	public CancelOrderConferenceTask(Context context, String meetingId) {
		super(context, RequestUrl.cancelOrderConf);
		this.meetingId = meetingId;
	}

	@Override
	public void addRequestParams() {
		params.put("meetingId", meetingId);
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		return null;
	}

}
