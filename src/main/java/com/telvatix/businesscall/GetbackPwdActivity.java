/*
 * Lets a user reset a forgotten password by first requesting a verification code for a mobile
 * number and then submitting that code with a new password. onClick checks the input and hands it
 * to one of two AsyncTask inner classes. Each task shows a cancellable progress dialog, runs its
 * HTTP task off the main thread with retries on network errors, and reports the result as a toast
 * on the main thread. A successful code request starts the shared mTimer, which onDestroy cancels,
 * and a successful reset closes the activity.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.telvatix.common.http.task.GetbackPwdTask;
import com.telvatix.common.http.task.SendCodeTask;
import com.telvatix.util.ActivityUtil;

public class GetbackPwdActivity extends Activity implements View.OnClickListener{
	private Button sendCode_btn;
	private EditText newpwd_edit;
	private EditText confignewpwd_edit;
	private EditText mobile_edit;
	private EditText code_edit;
	private String mobile;
    /**
     * Stays null until the first successful code request creates it, and is reused after that,
     * which is why onDestroy checks for null before cancelling.
     */
    private GetVerifyCodeCount mTimer;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getbackpwd);
        findViewById(R.id.reset_pwd_cancel_btn).setOnClickListener(this);
        findViewById(R.id.reset_pwd_ok_btn).setOnClickListener(this);
        findViewById(R.id.pwd_back_btn).setOnClickListener(this);
        mobile_edit = (EditText) findViewById(R.id.reset_pwd_account_et);
        // The watcher inserts separators as the user types, so every read of this field passes the
        // text through stripSeparators first, e.g. "123-456" becomes "123456".
        mobile_edit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        code_edit = (EditText)findViewById(R.id.reset_pwd_code_et);
        newpwd_edit = (EditText)findViewById(R.id.reset_new_pwd_et);
        confignewpwd_edit = (EditText)findViewById(R.id.reset_new_configpwd_et);
        sendCode_btn = (Button)findViewById(R.id.reset_pwd_sendcode_btn);
        sendCode_btn.setOnClickListener(this);
	}
	
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        if (null != mTimer) {
	        	mTimer.cancel();
	        }
	    }
	


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.pwd_back_btn:
			case R.id.reset_pwd_cancel_btn:
				finish();
				break;
			case R.id.reset_pwd_sendcode_btn:
				// The stripped number is stored in the mobile field as well as passed on; if
				// nothing is left after stripping, a toast is shown and no request is sent.
				mobile = PhoneNumberUtils.stripSeparators(mobile_edit.getText().toString());
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(this, R.string.str_getback_error1, Toast.LENGTH_SHORT).show();
					break;
				}
				doPostCode(mobile);
				break;
			case R.id.reset_pwd_ok_btn:
				mobile = PhoneNumberUtils.stripSeparators(mobile_edit.getText().toString());
				String code = code_edit.getText().toString();
				String newpwd = newpwd_edit.getText().toString();
				String confignewpwd = confignewpwd_edit.getText().toString();
				// Checks run in a fixed order: mobile, new password, code, confirmation, then
				// equality. The first failure shows its own toast and stops, and the reset request
				// starts only when all five pass. Passwords are compared exactly, without
				// trimming.
				if(TextUtils.isEmpty(mobile)){
					Toast.makeText(this, R.string.str_getback_error1, Toast.LENGTH_SHORT).show();
					break;
				}
				if(TextUtils.isEmpty(newpwd)){
					Toast.makeText(this, R.string.str_resetpwd_error2, Toast.LENGTH_SHORT).show();
					break;
				}
				if(TextUtils.isEmpty(code)){
					Toast.makeText(this, R.string.str_getback_error2, Toast.LENGTH_SHORT).show();
					break;
				}
				if(TextUtils.isEmpty(confignewpwd)){
					Toast.makeText(this, R.string.str_resetpwd_error3, Toast.LENGTH_SHORT).show();
					break;
				}
				if(!confignewpwd.equals(newpwd)){
					Toast.makeText(this, R.string.str_resetpwd_error4, Toast.LENGTH_SHORT).show();
					break;
				}
				doPostGetBackPwd(mobile,code,newpwd);
				
				
				break;
		}
	}
	private void doPostCode(String moblie){
		new DoGetCodeTask().execute(moblie);
	}
	
	private void doPostGetBackPwd(String moblie,String code,String newpwd){
		new DoGetBackPwdTask().execute(moblie,code,newpwd);
	}
	
	class DoGetBackPwdTask extends AsyncTask<String, Void, ResetPwdActivity.ConferenceObj>{
		private Context mContext = GetbackPwdActivity.this;
		/**
		 * This initializer runs during construction, so the dialog appears as soon as onClick
		 * creates the task. Its cancelable flag is true, so the back key can dismiss it.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "正在重置密码，请稍等！", false, true);
		
		public DoGetBackPwdTask() {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog cancels the task with interruption, so onCancelled
					// runs instead of onPostExecute.
					DoGetBackPwdTask.this.cancel(true);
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
			String moblie = params[0];
			String code = params[1];
			String newpwd = params[2];
			GetbackPwdTask getPwd = new GetbackPwdTask(GetbackPwdActivity.this,moblie,code,newpwd);
			// Together with the loop below, execute is called at most six times. After a failed
			// first call, the check passes while retryCount is 0 through 4 and fails at 5.
			int retcode = getPwd.execute();
			int retryCount = 0;
			// retcode 1 is a network failure: retry up to 5 times
			while(retcode==ReturnCode.network_error&&retryCount++<5){
				retcode = getPwd.execute();
			}
			
			ResetPwdActivity.ConferenceObj obj = new ResetPwdActivity.ConferenceObj();
			obj.retcode = retcode;
			if(retcode!=ReturnCode.success){
				obj.msg = (String)getPwd.getResult();
			}
			
			return obj;
		}
		@Override
        protected void onPostExecute(ResetPwdActivity.ConferenceObj obj) {
			progressDialog.dismiss();
            // A network_error here means every retry failed. Any other non-success code shows the
            // failure text with the server message appended, or with nothing appended when the
            // message is null.
            if (obj.retcode == ReturnCode.success) {
            	ActivityUtil.showToast(getApplicationContext(), R.string.str_resetpwd_suc,
        				Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
        		finish();
            }else if(obj.retcode == ReturnCode.network_error){
            	ActivityUtil.showToast(getApplicationContext(), R.string.str_check_network_link,
        				Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
            }else{
            	ActivityUtil.showToast(getApplicationContext(), "找回密码失败！"+ (obj.msg==null?"":obj.msg),
        				Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
            }
		}
		@Override
        protected void onCancelled() {
            // Dismissing is needed here too, because onPostExecute is skipped for a cancelled
            // task.
            progressDialog.dismiss();
            super.onCancelled();
        }
	}
	
	/**
	 * Has the same shape as DoGetBackPwdTask, but sends only the mobile number through
	 * SendCodeTask and, on success, starts the timer instead of finishing.
	 */
	class DoGetCodeTask extends AsyncTask<String, Void, ResetPwdActivity.ConferenceObj>{
		private Context mContext = GetbackPwdActivity.this;
		private final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, "正在获取验证码，请稍等！", false, true);
		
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
			String moblie = params[0];
			SendCodeTask getCode = new SendCodeTask(mContext,moblie);
			int retcode = getCode.execute();
			int retryCount = 0;
			// retcode 1 is a network failure: retry up to 5 times
			while(retcode==ReturnCode.network_error&&retryCount++<5){
				retcode = getCode.execute();
			}
			
			ResetPwdActivity.ConferenceObj obj = new ResetPwdActivity.ConferenceObj();
			obj.retcode = retcode;
			if(retcode!=ReturnCode.success){
				obj.msg = (String)getCode.getResult();
			}
			
			return obj;
		}
		@Override
        protected void onPostExecute(ResetPwdActivity.ConferenceObj obj) {
			progressDialog.dismiss();
            if (obj.retcode == ReturnCode.success) {
            	// The timer is built once with sendCode_btn, 60000 and 1000, and each later
            	// success calls start() again on that same object.
            	if (mTimer == null) {
    				mTimer = new GetVerifyCodeCount(getApplicationContext(),sendCode_btn, 60000, 1000);
    			}
    			mTimer.start();
				ActivityUtil.showToast(getApplicationContext(), "验证码已通过短信发送给您，请注意查收！",
						Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
            	
            }else if(obj.retcode == ReturnCode.network_error){
            	ActivityUtil.showToast(getApplicationContext(), R.string.str_check_network_link,
        				Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
            }else{
            	ActivityUtil.showToast(getApplicationContext(), "获取验证码失败！"+ (obj.msg==null?"":obj.msg),
        				Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
            }
		}
		@Override
        protected void onCancelled() {
            progressDialog.dismiss();
            super.onCancelled();
        }
	}
}
