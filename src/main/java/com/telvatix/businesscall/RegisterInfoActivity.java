/*
 * Second registration step, which takes the mobile and code from RegisterActivity plus name,
 * password and company, and submits them. DoRegisterTask sends them through RegisterTask off the
 * UI thread, retrying on network errors. On success it broadcasts the finish action so the first
 * step closes as well. Cancel also broadcasts that action. Back closes only this screen.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.RegisterTask;
import com.telvatix.util.ActivityUtil;

public class RegisterInfoActivity extends Activity implements View.OnClickListener{
	
	private String mobile; // 手机号
	private String code;  //验证码
	
	private EditText name_edit;
	private EditText pwd_edit;
	private EditText company_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step2);
		Bundle bundle = getIntent().getExtras();
		// The mobile and code come from the extras set by RegisterActivity's next-step button.
		mobile = bundle.getString("mobile");
		code = bundle.getString("code");
		findViewById(R.id.reigster_cancel_btn).setOnClickListener(this);
		findViewById(R.id.reigster_ok_btn).setOnClickListener(this);
		findViewById(R.id.register_back_btn).setOnClickListener(this);
		name_edit =(EditText) findViewById(R.id.name_et);
		pwd_edit = (EditText) findViewById(R.id.pwd_et);
		company_edit = (EditText) findViewById(R.id.company_et);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reigster_cancel_btn:     //取消
			// The broadcast closes the listening RegisterActivity too, ending the whole
			// registration flow.
			sendBroadcast(new Intent("com.telvatix.finishactivity"));
			finish();
			break;
		case R.id.register_back_btn: // 返回键
			finish();
			break;
		case R.id.reigster_ok_btn: //注册
			String name = name_edit.getText().toString();
			String pwd = pwd_edit.getText().toString();
			String company = company_edit.getText().toString();
			// Checks run in order (mobile, code, password, company), and only the first failure is
			// reported. Name is not checked and may be empty.
			if(TextUtils.isEmpty(mobile)){
				Toast.makeText(this, R.string.str_getback_error1, Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(code)){
				Toast.makeText(this, R.string.str_getback_error2, Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(pwd)){
				Toast.makeText(this, "管理员密码不能为空", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(company)){
				Toast.makeText(this, "企业简称不能为空", Toast.LENGTH_SHORT).show();
			}else {
				doRegister(mobile, pwd, name, company, code);
			}
			break;
		}
	}
	/**
	 * 用户注册，用ASyncTask异步线程
	 */
	private void doRegister(String mobile, String pwd, String name, String company, String code){
		// The argument order must match the indices read in doInBackground: mobile, password,
		// name, company, code.
		new DoRegisterTask().execute(mobile, pwd, name, company, code);
	}
	/**
	 * 注册异步线程
	 */
	class DoRegisterTask extends AsyncTask<String, Void, ResetPwdActivity.ConferenceObj>{
		private Context mContext = RegisterInfoActivity.this;
		/**
		 * Shown when the task is built. Cancelling the dialog cancels the task.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				null, "正在注册，请稍等！", false, true);
		
		public DoRegisterTask() {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DoRegisterTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected ResetPwdActivity.ConferenceObj doInBackground(String... params) {
			String mobile = params[0];
			String pwd = params[1];
			String name = params[2];
			String company = params[3];
			String code = params[4];
			
			RegisterTask task = new RegisterTask(mContext);
			task.setMobile(mobile);
			task.setPassword(pwd);
			task.setName(name);
			task.setCompanyName(company);
			task.setCaptcha(code);
			int retcode = task.execute();
			int count = 0;
			// 网络错误时重试
			while (retcode == ReturnCode.network_error) {
				if(count >= 5)
					break;
				retcode = task.execute();
				count++;
			}
			// On failure the task result is read as a String message. It stays null on success.
			ResetPwdActivity.ConferenceObj obj = new ResetPwdActivity.ConferenceObj();
			obj.retcode = retcode;
			if (retcode != ReturnCode.success)
				obj.msg = (String) task.getResult();
			return obj;
		}

		@Override
		protected void onPostExecute(ResetPwdActivity.ConferenceObj obj) {
			progressDialog.dismiss();
			// 注册成功
			if (obj.retcode == ReturnCode.success) {
				ActivityUtil.showToast(getApplicationContext(), "注册成功！", Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				// The broadcast closes RegisterActivity before this screen finishes, so the user
				// leaves both steps.
				sendBroadcast(new Intent("com.telvatix.finishactivity"));
				RegisterInfoActivity.this.finish();
			} 
			// 注册失败
			else {
				if(obj.retcode == ReturnCode.network_error){
					ActivityUtil.showToast(getApplicationContext(), R.string.str_check_network_link, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				}
				else if(obj.retcode == ReturnCode.sendcode){
					// Closing this screen returns the user to the first step to request a new
					// code.
					ActivityUtil.showToast(getApplicationContext(), "验证码已失效,请重新获取验证码！", Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
					finish();
				}
				else{
					ActivityUtil.showToast(getApplicationContext(), 
							"注册失败！" + (obj.msg==null?"":obj.msg), Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// On cancel onPostExecute is skipped, so the dialog is dismissed here.
			progressDialog.dismiss();
			super.onCancelled();
		}
		
	}
}
