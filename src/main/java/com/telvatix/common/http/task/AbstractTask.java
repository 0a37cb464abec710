/*
 * Base for server requests. A subclass fills params and listParams in addRequestParams, then
 * doExecute posts them through HttpHelper and reads "retCode" from the JSON reply. For codes that
 * isNormalResp accepts, doExecute stores the output of convertJson as the result. execute wraps
 * doExecute with one automatic re-login when the server answers not_login. Transport and parse
 * failures come back as return codes rather than exceptions.
 */
package com.telvatix.common.http.task;

import android.content.Context;

import com.telvatix.common.http.HttpHelper;
import com.telvatix.common.http.NetworkConnectionException;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.Task;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract task class, which is extended by other tasks.
 *
 */
public abstract class AbstractTask implements Task {

	/**
	 * Rebuilt on every doExecute call, so entries put here outside addRequestParams are cleared
	 * before sending.
	 */
	public Map<String, String> params = new HashMap<String, String>();
	/**
	 * Each list value becomes a separate form pair under the same key; for example, key "id" with
	 * ["1","2"] sends id=1 and id=2.
	 */
	public Map<String, List<String>> listParams = new HashMap<String, List<String>>();

	protected Context context;

	private String requestUrl;

	private Object result;

	/**
	 *
	 * @param context
	 *            The context of the caller
	 * @param requestUrl
	 *            The server url
	 */
	public AbstractTask(Context context, String requestUrl) {
		this.context = context;
		this.requestUrl = requestUrl;
	}

	/**
	 * If return code is 3, need to re-login
	 */
	@Override
	public int execute() {
		int returnCode = doExecute();
		// At most one login and one retry happen. A failed login returns the login's code, and a
		// retry that again answers not_login returns that code.
		if (returnCode == ReturnCode.not_login) {// 先登陆，再执行任务
			BasePreferences.load(context);
			String acc = TeleconferencePreferences.getUsername();
			String pwd = TeleconferencePreferences.getPassword();
			LoginTask loginTask = new LoginTask(acc, pwd, context);
			returnCode = loginTask.execute();
			if (returnCode == ReturnCode.success) {
				returnCode = doExecute();
			}
		}
		return returnCode;
	}

	/**
	 * 逻辑处理(供logintask继承)
	 *
	 * @return 返回码
	 */
	public int doExecute() {
		// Clearing first keeps values from an earlier run, such as the first try before re-login,
		// from being sent twice.
		params.clear();
		listParams.clear();
		addRequestParams();
		int ret = -1;
		JSONObject jsonObj = null;
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrySet = params.entrySet();
			for (Entry<String, String> entry : entrySet) {
				list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			Set<Entry<String, List<String>>> listentrySet = listParams.entrySet();
			for (Entry<String, List<String>> entry : listentrySet) {
				List<String> listValue = entry.getValue();
				for (String string : listValue) {
					list.add(new BasicNameValuePair(entry.getKey(), string));
				}
			}
			String json = HttpHelper.process(context, requestUrl, list);
			jsonObj = new JSONObject(json);
			ret = jsonObj.getInt("retCode");

		} catch (NetworkConnectionException e) {
			e.printStackTrace();
			return ReturnCode.network_error;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return ReturnCode.receive_timeout;
		} catch (JSONException e) {
			e.printStackTrace();
			return ReturnCode.server_inner_error;
		}
		// Codes that isNormalResp rejects leave the previous result untouched and are returned as
		// they are.
		if(ReturnCode.isNormalResp(ret)) {
				try {
					setResult(convertJson(jsonObj));
				} catch (JSONException e) {
					e.printStackTrace();
					return ReturnCode.server_inner_error;
				}
		}
		return ret;
	}

	/**
	 * Add request params
	 */
	public abstract void addRequestParams();

	/**
	 * 解析json数据，供子类继承使用
	 *
	 * @param jsonObj
	 * @return 任务结果
	 * @throws JSONException
	 */
	public abstract Object convertJson(JSONObject jsonObj)
			throws JSONException;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}

	public boolean isNotEmpty(String string) {
		return null != string && !"".equals(string);
	}
}
