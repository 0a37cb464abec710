/*
 * First registration step, which collects a mobile number and asks the server to send a
 * verification code. The code request runs in DoGetCodeTask off the UI thread, retrying on network
 * errors. It then shows a message for each return code and, on success, starts a timer tied to the
 * send button. The next-step button passes the mobile and code to RegisterInfoActivity. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, closes this screen
 * when the next step sends the finish action.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.GetCaptchaTask;
import com.telvatix.util.ActivityUtil;

public class RegisterActivity extends Activity implements View.OnClickListener{

	private EditText mobile_edit;
	private EditText code_edit;
	private String mobile; // 手机号
	private Button sendCode_btn; // 发送验证码按钮
	/**
	 * Built once on the first successful code request with the send button, 60000 and 1000. It is
	 * restarted on later successes and cancelled in onDestroy.
	 */
	private GetVerifyCodeCount mTimer;
	//注册成功时，关闭注册界面
	private BroadcastReceiver finishReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!TextUtils.isEmpty(intent.getAction())&&
					intent.getAction().equals("com.telvatix.finishactivity"))
				RegisterActivity.this.finish();
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findViewById(R.id.reigster_cancel_btn).setOnClickListener(this);
		findViewById(R.id.reigster_next_step_btn).setOnClickListener(this);
		mobile_edit =(EditText) findViewById(R.id.mobile_et);
		code_edit =(EditText) findViewById(R.id.register_code_et);
		sendCode_btn = (Button)findViewById(R.id.register_sendcode_btn);
		sendCode_btn.setOnClickListener(this);
		// The formatting watcher inserts separators into the number, which is why each read below
		// strips them.
		mobile_edit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		IntentFilter filter = new IntentFilter("com.telvatix.finishactivity");
		registerReceiver(finishReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
		if(mTimer != null)
			mTimer.cancel();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reigster_cancel_btn:     //取消
			finish();
			break;
		case R.id.register_sendcode_btn: //获取验证码
				mobile = PhoneNumberUtils.stripSeparators(mobile_edit.getText().toString());
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(this, R.string.str_getback_error1, Toast.LENGTH_SHORT).show();
				}else {
					doPostCode(mobile);
				}
			break;
		// Only checks that both fields are non-empty. The code is not verified here but travels
		// with the mobile to the next screen.
		case R.id.reigster_next_step_btn: //下一步
			mobile = PhoneNumberUtils.stripSeparators(mobile_edit.getText().toString());
			String code = code_edit.getText().toString();
			if(TextUtils.isEmpty(mobile)){
				Toast.makeText(this, R.string.str_getback_error1, Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(code)){
				Toast.makeText(this, R.string.str_getback_error2, Toast.LENGTH_SHORT).show();
			}else {
				Intent nStepIntent = new Intent(this, RegisterInfoActivity.class);
				nStepIntent.putExtra("mobile", mobile);
				nStepIntent.putExtra("code", code);
				startActivity(nStepIntent);
			}
			break;
		}
	}
	/**
	 * 获取验证码
	 * @param mobile
	 */
	private void doPostCode(String mobile){
		new DoGetCodeTask().execute(mobile);
	}
	/**
	 * 获取验证码异步任务
	 */
	class DoGetCodeTask extends AsyncTask<String, Void, ResetPwdActivity.ConferenceObj>{
		private Context mContext = RegisterActivity.this;
		/**
		 * The dialog appears as soon as the task object is constructed. Being cancelable, a back
		 * press cancels the task through the listener below.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(mContext,
				null, "正在获取验证码，请稍等！", false, true);
		public DoGetCodeTask() {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DoGetCodeTask.this.cancel(true);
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
			GetCaptchaTask task = new GetCaptchaTask(mContext, mobile);
			int retcode = task.execute();
			// Allows one first attempt plus at most 5 retries while the result is a network error.
			// Count goes 0 to 4 on retries and breaks at 5, so there are at most 6 calls.
			int count = 0;
			// 网络错误时重试
			while (retcode == ReturnCode.network_error) {
				if(count >= 5)
					break;
				retcode = task.execute();
				count++;
			}
			ResetPwdActivity.ConferenceObj obj = new ResetPwdActivity.ConferenceObj();
			obj.retcode = retcode;
			// On failure the task result is read as a String message. It stays null on success.
			if (retcode != ReturnCode.success)
				obj.msg = (String) task.getResult();
			return obj;
		}

		@Override
		protected void onPostExecute(ResetPwdActivity.ConferenceObj obj) {
			progressDialog.dismiss();
			String message;
			// Only success starts the timer. The known failure codes each get a fixed message, and
			// any other code gets a generic text with the server message appended when present.
			if (obj.retcode == ReturnCode.success){
				message = "验证码已通过短信发送给您，请注意查收！";
				if(mTimer == null)
					mTimer = new GetVerifyCodeCount(
							getApplicationContext(), sendCode_btn, 
							60000L, 1000L);
				mTimer.start();
			}
			else if(obj.retcode == ReturnCode.mobile_exist){
				message = "该手机号码已注册,请换个手机号试试！";
			}
			else if(obj.retcode == ReturnCode.token_error){
				message = "已经获取了验证码，请不要重复获取！";
			}
			else if(obj.retcode == ReturnCode.network_error)
				message = getString(R.string.str_check_network_link);
			else{
				message = "获取验证码失败！";
				if(obj.msg!=null)
					message += obj.msg;
			}
			ActivityUtil.showToast(getApplicationContext(), message, Toast.LENGTH_LONG, 
					Gravity.CENTER, 0, 0);
		}

		@Override
		protected void onCancelled() {
			// When the task is cancelled, onPostExecute does not run, so the dialog must be
			// dismissed here.
			progressDialog.dismiss();
			super.onCancelled();
		}
		
	}
}
