/*
 * Logs in, falling back to saved credentials when no username was given. execute clears cookies
 * first and wipes the local database on object_not_exist. On success, convertJson clears app data
 * if the account changed and saves the returned profile to UserPreferences, then returns the
 * server's code.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.common.http.HttpClientFactory;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AbstractTask implements Task {

	private String username;
	private String password;

	public LoginTask(String username, String password, Context context) {
		super(context, RequestUrl.login);
		this.username = username;
		this.password = password;
	}

	@Override
	public int execute() {
		// Clearing the shared client's cookies first keeps an earlier session's cookies out of
		// this login.
		HttpClientFactory.getHttpClient().getCookieStore().clear();
		int retCode = doExecute();
		if(retCode == ReturnCode.object_not_exist){
			TeleconfDbHelper.clearData(TeleconfDbHelper
					.getWritableInst(context));
		}
		return retCode;
	}

	@Override
	public void addRequestParams() {
		BasePreferences.load(context);
		// A null username means the stored credentials are reused; the password is replaced too,
		// even if one was passed.
		if(username == null){
			username = TeleconferencePreferences.getUsername();
			password = TeleconferencePreferences.getPassword();
		}
		params.put("username", username);
		params.put("password", password);
	}

	@Override
	public Object convertJson(JSONObject o) throws JSONException {
		int retCode = o.getInt("retCode");
		if (retCode == ReturnCode.success) {
			TeleconferencePreferences.load(context);
			// When the username came from saved preferences it matches the stored one, so data is
			// cleared only for a different account.
			if (!TeleconferencePreferences.getUsername().equalsIgnoreCase(
					username)) {
				// change account need clear data and new.
				ActivityUtil.clearData(context);
			}
			try {
				String contactId = o.optString("contactId");
				JSONObject userObj = o.optJSONObject("user");
				if (userObj != null) {
					UserPreferences.setUserSid(contactId);
					UserPreferences.setUserName(userObj.getString("realname"));
					UserPreferences.setMobile(userObj.getString("mobile"));
					UserPreferences.setUserOrgId(userObj.getString("orgId"));
					UserPreferences.setMyDepartSid(userObj.getString("orgCode"));
					UserPreferences.setCompanyName(userObj.getString("orgName"));
					UserPreferences.setUserType(userObj.getString("userType"));
					UserPreferences.setEcpPhone(userObj.optString("ecpNumber"));
					UserPreferences.save();
				}
			} catch (JSONException e) {
				return ReturnCode.server_inner_error;
			}
		}
		return retCode;
	}
}
