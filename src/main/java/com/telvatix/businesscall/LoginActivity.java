/*
 * Runs the sign-in screen. A plain launch with a stored login skips straight to MainActivity;
 * otherwise the form is built with the saved username, and an "sso" launch submits the supplied
 * credentials at once. Each attempt runs LoginTask on a worker thread and posts Runnables through
 * mHandler back to the UI thread. The fields loginRetCode, isEncryption and dialog carry state
 * between that thread and those Runnables. On success the credentials are saved, contacts may be
 * imported, corporate contacts are fetched, and MainActivity opens.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.LoginTask;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.MD5;

public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Created with the activity on the main thread, so Runnables posted from worker threads run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();

	private EditText accountEdit;
	private EditText pwdEdit;

	/**
	 * True only for SSO launches, where the password field already holds a hash; goLogin and
	 * doUpdateGUI then skip MD5.
	 */
	private boolean isEncryption = false;
	private ProgressDialog dialog;
	/**
	 * Written by the login worker thread before doUpdateGUI is posted; that Runnable reads it to
	 * choose the outcome.
	 */
	private int loginRetCode;
	private ImageButton clearPwdBtn;

	/**
	 * 密码焦点变化监听器
	 */
	private View.OnFocusChangeListener pwdFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The clear button shows only while the password field is focused and non-empty;
			// pwdWatcher applies the same rule as the text changes.
			if (hasFocus && pwdEdit.getText().length() > 0) {
				clearPwdBtn.setVisibility(View.VISIBLE);
			} else {
				clearPwdBtn.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 账号编辑框变化监听器 只能输入数字、字母、@和.
	 */
	private TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			int len = str.length();
			if (len > 0) {
				// Only the last character is tested. Typing "ab#" removes the '#' and leaves "ab",
				// while an earlier character in the text is left as it is.
				char c = str.charAt(len - 1);
				if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'z')
						&& !(c >= 'A' && c <= 'Z') && !(c == '@')
						&& !(c == '.')) {
					// Deleting edits the text, so afterTextChanged runs again on the shorter text.
					s.delete((len - 1) < 0 ? 0 : (len - 1), len);
					Toast.makeText(LoginActivity.this,
							R.string.str_digitchar_filter, Toast.LENGTH_SHORT)
							.show();
				}

			}
		}
	};

	private TextWatcher pwdWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (pwdEdit.isFocused()) {
				if (s.length() > 0) {
					clearPwdBtn.setVisibility(View.VISIBLE);
				} else {
					clearPwdBtn.setVisibility(View.GONE);
				}
			} else {
				clearPwdBtn.setVisibility(View.GONE);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TeleconferencePreferences.load(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		// No extras means a normal launch. It returns before setContentView, so no views are
		// inflated when it skips ahead.
		if (extras == null) {
			boolean isLogin = TeleconferencePreferences.isHasLogin();
			if (isLogin && !TeleconferencePreferences.usrinfoIsEmpty()) {
				toMainActivity();
				return;
			}
		}
		setContentView(R.layout.login);
		accountEdit = (EditText) findViewById(R.id.login_account_et);
		pwdEdit = (EditText) findViewById(R.id.login_pwd_et);
		// 获取焦点编辑焦点
		accountEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(accountEdit, 0);
		accountEdit.addTextChangedListener(accountWatcher);
		// Registered after accountWatcher. It adds phone-style separators, which is why onClick
		// and doUpdateGUI strip separators before using the account.
		accountEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		String username = TeleconferencePreferences.getUsername();

		accountEdit.setText(username);

		clearPwdBtn = (ImageButton) findViewById(R.id.login_pwd_clear_btn);
		// Sets the clear button's starting visibility, before either listener is attached.
		if (!TextUtils.isEmpty(pwdEdit.getText())) {
			clearPwdBtn.setVisibility(View.VISIBLE);
		} else {
			clearPwdBtn.setVisibility(View.GONE);
		}
		clearPwdBtn.setOnClickListener(this);

		pwdEdit.setOnFocusChangeListener(pwdFocusChangeListener);
		pwdEdit.addTextChangedListener(pwdWatcher);

		findViewById(R.id.login_do_btn).setOnClickListener(this);

		TextView forgetpwd = (TextView) findViewById(R.id.forgetpwd);
		forgetpwd.setText(Html.fromHtml("<u>忘记密码?</u>"));
		forgetpwd.setOnClickListener(this);

		TextView register = (TextView) findViewById(R.id.register);
		register.setText(Html.fromHtml("<u>注册试用</u>"));
		register.setOnClickListener(this);

		// With extras, a stored login goes to MainActivity even after the form is built. Otherwise
		// only a true "sso" extra starts an automatic login; a missing key reads as false and the
		// form waits.
		if (extras != null) {
			boolean isLogin = TeleconferencePreferences.isHasLogin();
			if (isLogin) {
				toMainActivity();
			} else {
				boolean ssoLogin = extras.getBoolean("sso");
				if (ssoLogin) {
					// SSO passes an already hashed password
					isEncryption = true;
					String user = extras.getString("username");
					String passwd = extras.getString("passwd");
					accountEdit.setText(user);
					pwdEdit.setText(passwd);
					goLogin(user, passwd);
				}
			}

		}

	}

	private void toMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);

		startActivity(intent);
		// Finishing removes this screen, so Back from MainActivity does not return to the login
		// form.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog left by goLogin or getCorpContacts so it does not outlive the
		// window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_pwd_clear_btn:
			pwdEdit.setText(null);
			break;
		case R.id.login_do_btn:
			// For example "138 0013 8000" becomes "13800138000" before the empty check.
			String account = PhoneNumberUtils.stripSeparators(accountEdit
					.getText().toString());
			if (TextUtils.isEmpty(account)) {
				Toast.makeText(getApplicationContext(),
						R.string.str_input_cannot_be_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			final String password = pwdEdit.getText().toString();

			if (TextUtils.isEmpty(password)) {
				Toast.makeText(getApplicationContext(),
						R.string.str_input_cannot_be_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			goLogin(account, password);
			break;
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.forgetpwd:
			startActivity(new Intent(this, GetbackPwdActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * The progress dialog can be cancelled, but cancelling does not stop the worker thread;
	 * doUpdateGUI still runs when the thread ends.
	 */
	private void goLogin(final String account, final String password) {
		dialog = ProgressDialog.show(this, null,
				getString(R.string.str_loginning), false, true);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Hashing runs on the worker thread; SSO passwords are sent as given.
				String pwd = isEncryption ? (password) : (MD5
						.getMD5String(password));
				LoginTask task = new LoginTask(account, pwd,
						LoginActivity.this.getApplicationContext());
				loginRetCode = task.execute();
				if (loginRetCode == ReturnCode.success) {
					ContactDbHelper
							.getInst(getApplicationContext());
					boolean isImpored = TeleconferencePreferences
							.getImportContact();
					// The import runs only while the preference says contacts were not yet
					// imported. updateProgress relabels the dialog, and the dump runs on this
					// worker thread.
					if (!isImpored) {
						mHandler.post(updateProgress);
						new DumpContacts(LoginActivity.this).dump();
					}

				}

				// Posted for every return code, after any import, so the result is always handled
				// on the UI thread.
				mHandler.post(doUpdateGUI);

			}

		});
		thread.start();
	}

	private Runnable updateProgress = new Runnable() {

		@Override
		public void run() {
			// The screen may have been left while the login ran.
			if (isFinishing()) {
				return;
			}
			// Reuses the dialog from goLogin and shows it again in case the user had cancelled it.
			dialog.setTitle(null);
			dialog.setMessage(getString(R.string.str_import_contact));
			dialog.show();
		}

	};

	private Runnable doUpdateGUI = new Runnable() {

		@Override
		public void run() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The dialog is dismissed first, so it closes even when the activity is finishing.
			if (isFinishing()) {
				return;
			}
			// result codes returned by LoginTask
			switch (loginRetCode) {
			case ReturnCode.success:
				String curAccount = PhoneNumberUtils
						.stripSeparators(accountEdit.getText().toString());
				// The account and password are read again from the fields, not taken from the
				// goLogin arguments, and the password is hashed unless isEncryption is set.
				TeleconferencePreferences
						.setUsername(curAccount);
				TeleconferencePreferences
						.setPassword(isEncryption ? (pwdEdit.getText()
								.toString()) : (MD5
								.getMD5String(pwdEdit.getText().toString())));
				TeleconferencePreferences
						.setHasLogin(true);
				TeleconferencePreferences.save();
				getCorpContacts();

				break;
			case ReturnCode.network_error:
			case ReturnCode.server_inner_error:
				// On network or server errors a stored earlier login still opens MainActivity, and
				// the toast shows either way.
				boolean isLogin = TeleconferencePreferences
						.isHasLogin();
				if (isLogin) {
					toMainActivity();
				}
				Toast.makeText(LoginActivity.this,
						R.string.str_check_network_link, Toast.LENGTH_SHORT)
						.show();
				break;
			case ReturnCode.username_pass_error:
				Toast.makeText(LoginActivity.this,
						R.string.str_login_account_pwd_error,
						Toast.LENGTH_SHORT).show();
				break;
			case ReturnCode.object_not_exist:
				Toast.makeText(LoginActivity.this, R.string.str_user_not_exist,
						Toast.LENGTH_SHORT).show();
				break;
			case ReturnCode.user_forbidden:
				Toast.makeText(LoginActivity.this, R.string.str_forbidden_user,
						Toast.LENGTH_SHORT).show();
				break;
			case ReturnCode.user_not_active:
				// An inactive account gets a dialog whose OK button opens the activation page in a
				// browser.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LoginActivity.this);
				builder.setTitle(R.string.str_activate_account_action);
				builder.setMessage(R.string.str_active_user);
				builder.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Uri uri = Uri
										.parse("http://call.vendor.example/activate/step1.action");
								startActivity(new Intent(Intent.ACTION_VIEW,
										uri));
							}
						});
				builder.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				break;
			// Other codes change nothing beyond the dismissed dialog, and the user stays on the
			// form.
			default:
				break;
			}

		}

	};

	/**
	 * Replaces the dialog field with a new progress dialog, so onDestroy and the posted Runnable
	 * dismiss this one.
	 */
	private void getCorpContacts() {
		dialog = ProgressDialog.show(this, null,
				getString(R.string.str_getting_corp_contacts), false, true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Preferences are reloaded on the worker thread before the anchor is read.
				TeleconferencePreferences.load(getApplicationContext());
				long anchor = TeleconferencePreferences
						.getCorpContactAnchor();
				// The third argument is true when the anchor is zero or negative: a stored 0 gives
				// true, and 1500 gives false.
				ActivityUtil.doGetCorpContact(
						getApplicationContext(), anchor, anchor <= 0);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						// MainActivity opens once the fetch call returns; its outcome is not
						// checked here.
						toMainActivity();
					}

				});
			}

		}).start();
	}
}
