/*
 * Lets the user change their password. onClick checks the three fields, and doPostResetPwd sends
 * the request on a worker thread. The result returns to mHandler as a message with what 1 carrying
 * a ConferenceObj. On success the stored login flag is cleared and LoginActivity is opened; on
 * failure a toast is shown and the form stays open.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.ReSetPwdTask;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;

public class ResetPwdActivity extends Activity implements View.OnClickListener{
	
	private EditText oldpwd_edit,newpwd_edit,confignewpwd_edit;
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may show toasts and start
	 * activities; any message other than what 1 gets the default handling.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				ConferenceObj obj = (ConferenceObj) msg.obj;
				if(obj.retcode == ReturnCode.success){
					ActivityUtil.showToast(getApplicationContext(),
							R.string.str_resetpwd_suc, Toast.LENGTH_LONG,
							Gravity.CENTER, 0, 0);
					
						// Preferences are loaded, the login flag cleared, then saved, so the user
						// must sign in again with the new password.
						TeleconferencePreferences.load(getApplicationContext());
						// 取消登录状记
						TeleconferencePreferences.setHasLogin(false);
						TeleconferencePreferences.save();
						
						Intent i = new Intent(ResetPwdActivity.this,
								LoginActivity.class);
						ResetPwdActivity.this.startActivity(i);
						ResetPwdActivity.this.finish();
				}else if(obj.retcode == ReturnCode.network_error){
					ActivityUtil.showToast(getApplicationContext(),
							R.string.str_check_network_link, Toast.LENGTH_LONG,
							Gravity.CENTER, 0, 0);
				}else{
					// Any other code shows a fixed failure text followed by the message read from
					// the task, or nothing extra when msg is null.
					ActivityUtil.showToast(getApplicationContext(),"密码修改失败！"+(obj.msg==null?"":obj.msg), Toast.LENGTH_LONG,
								Gravity.CENTER, 0, 0);
					
				}
			}else{
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.resetpwd);
		
		// 初始化响应事件
		findViewById(R.id.reset_pwd_cancel_btn).setOnClickListener(this);
		findViewById(R.id.reset_pwd_ok_btn).setOnClickListener(this);
		findViewById(R.id.reset_pwd_back_btn).setOnClickListener(this);
		
		oldpwd_edit = (EditText) findViewById(R.id.reset_old_pwd_et);
		newpwd_edit = (EditText) findViewById(R.id.reset_new_pwd_et);
		confignewpwd_edit = (EditText) findViewById(R.id.reset_new_configpwd_et);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_pwd_ok_btn:
			String oldpwd = oldpwd_edit.getText().toString();
			String newpwd = newpwd_edit.getText().toString();
			String confignewpwd = confignewpwd_edit.getText().toString();
			
			// Checks run in this order and stop at the first failure: empty old, empty new, empty
			// confirmation, then mismatch.
			if(TextUtils.isEmpty(oldpwd)){
				Toast.makeText(this, R.string.str_resetpwd_error1, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(newpwd)){
				Toast.makeText(this, R.string.str_resetpwd_error2, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(confignewpwd)){
				Toast.makeText(this, R.string.str_resetpwd_error3, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!confignewpwd.equals(newpwd)){
				Toast.makeText(this, R.string.str_resetpwd_error4, Toast.LENGTH_SHORT).show();
				return;
			}
			
			doPostResetPwd(oldpwd,newpwd);
			
			break;
		case R.id.reset_pwd_cancel_btn:
			finish();
			break;
		case R.id.reset_pwd_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Retries while the task reports network_error; i counts retries, so at most 5 more calls are
	 * made, 6 in all, and six network errors in a row leave retcode as network_error for the
	 * handler.
	 */
	private void doPostResetPwd(final String oldpwd,final String newpwd){
		new Thread(new Runnable() {
			public void run() {
				ReSetPwdTask task = new ReSetPwdTask(ResetPwdActivity.this,oldpwd,newpwd);
		
				int retcode = task.execute();
				int i=0;
				while (retcode == ReturnCode.network_error) {
					if (i++ < 5) {
						retcode = task.execute();
					} else {
						break;
					}
				}
				
				ConferenceObj obj = new ConferenceObj();
				obj.retcode = retcode;
				// The task result is read as a String error message only on failure; on success
				// msg stays null.
				if (retcode!=ReturnCode.success) {
					obj.msg = (String) task.getResult();
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = obj;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Carries the request outcome from the worker thread to mHandler: retcode is compared with
	 * ReturnCode values and msg holds the failure text.
	 */
	public static class ConferenceObj {
		public int retcode;
		public String msg;
	}
}
