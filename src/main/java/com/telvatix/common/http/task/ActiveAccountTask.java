/*
 * Posts email, password and activation code to the activeaccount URL. The server's retCode becomes
 * both the return value and the result. execute clears the shared client's cookies first and skips
 * the not_login re-login of the base class.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.common.http.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Active account
 *
 */
public class ActiveAccountTask extends AbstractTask implements Task {

	private String email;
	private String activeCode;
	private String password;

	/**
	 *
	 * @param email   The email of user
	 * @param password Password of user
	 * @param activeCode The active code
	 * @param context  Context
	 */
	public ActiveAccountTask(String email, String password, String activeCode,
			Context context) {
		super(context, RequestUrl.activeaccount);
		this.email = email;
		this.activeCode = activeCode;
		this.password = password;
	}

	@Override
	public int execute() {
		// Clearing the cookie store keeps any earlier session cookie from being sent with the
		// activation request.
		HttpClientFactory.getHttpClient().getCookieStore().clear();
		return doExecute();
	}

	@Override
	public void addRequestParams() {
		params.put("email", email);
		params.put("activeCode", activeCode);
		params.put("password", password);
	}

	@Override
	public Object convertJson(JSONObject jsonObj)
			throws JSONException {
		return jsonObj.getInt("retCode");
	}
}
