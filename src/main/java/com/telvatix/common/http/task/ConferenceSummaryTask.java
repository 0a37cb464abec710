/*
 * Posts a meeting summary with its content and ecp id, adding the title only when one is given.
 * convertJson returns null, so no result is kept.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.text.TextUtils;

import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conference summary<br>
 * <br>
 */
public class ConferenceSummaryTask extends AbstractTask implements Task {

	private String content;
	private String subject;
	private String ecpId;

	/**
	 * 
	 * @param ecpId
	 *            The ecp id
	 * @param subject
	 *            title
	 * @param content
	 *            content of summary
	 */
	public ConferenceSummaryTask(Context context, String ecpId,
			String subject, String content) {
		super(context, RequestUrl.conferenceSummary);
		this.subject = subject;
		this.ecpId = ecpId;
		this.content = content;
	}

	@Override
	public void addRequestParams() {
		// An empty subject leaves the "title" field out entirely rather than sending an empty
		// string.
		if (!TextUtils.isEmpty(subject)) {
			params.put("title", subject);
		}
		params.put("content", content);
		params.put("ecpId", ecpId);
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		return null;
	}
}
