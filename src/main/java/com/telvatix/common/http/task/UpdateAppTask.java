/*
 * Looks up an app by package name through the full appquery URL and maps the jsonData object of
 * the reply into an AppInfo.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.Task;
import com.telvatix.entity.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppTask extends AbstractTask implements Task {

	private String packagenme;

	public UpdateAppTask(Context context, String packagenme) {
		super(context, RequestUrl.appquery);
		this.packagenme = packagenme;
	}

	@Override
	public void addRequestParams() {
		params.put("pkg", packagenme);
	}

	@Override
	public Object convertJson(JSONObject json) throws JSONException {
		AppInfo app = new AppInfo();
		// There is no retCode check: a missing jsonData or any missing field throws JSONException
		// to the caller, since getString and getBoolean require the key.
		JSONObject ob = json.getJSONObject("jsonData");
		app.setId(ob.getString("id"));
		app.setAppUrl(ob.getString("appUrl"));
		app.setDatetime(ob.getString("datetime"));
		app.setDesc(ob.getString("desc"));
		app.setLogoUrl(ob.getString("logoUrl"));
		app.setName(ob.getString("name"));
		app.setPackname(ob.getString("pkg"));
		app.setSize(ob.getString("size"));
		app.setSso(ob.getBoolean("sso"));
		app.setVersion(ob.getString("version"));
		return app;
	}

}
