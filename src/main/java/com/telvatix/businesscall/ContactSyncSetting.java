/*
 * Lets the user pick how the corporate contact list is synced (weekly, monthly or manual) and, in
 * manual mode, fetch it on demand. The stored choice from TeleconferencePreferences checks the
 * matching radio button, and each later change is saved back. The manual button fetches through
 * DoGetCorpContactTask, an AsyncTask that shows a cancelable progress dialog, calls
 * ActivityUtil.doGetCorpContact off the main thread and reports the outcome as a toast or through
 * checkReturnCode.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ActivityUtil;

public class ContactSyncSetting extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private RadioButton manualRadioBtn;
	/**
	 * True when manual was already selected before the current click on the manual button; onClick
	 * uses it to tell a selecting tap from a fetching tap.
	 */
	private boolean flag;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contactsyncsetting);
		TeleconferencePreferences.load(this);

		RadioGroup radioGroup = (RadioGroup) this
				.findViewById(R.id.cont_update_set_radiogroup);
		manualRadioBtn = (RadioButton) this
				.findViewById(R.id.cont_update_set_manual);
		// A stored value other than the three known ones leaves no button checked and flag false.
		String synccycle = TeleconferencePreferences.getSyncCycle();
		if (synccycle.equals("week")) {
			radioGroup.check(R.id.cont_update_set_weekauto);
		} else if (synccycle.equals("month")) {
			radioGroup.check(R.id.cont_update_set_monthauto);
		} else if (synccycle.equals("manual")) {
			radioGroup.check(R.id.cont_update_set_manual);
			flag = true;
		}
		// The listener is attached after the initial check, so restoring the saved choice neither
		// saves it again nor clears flag.
		radioGroup.setOnCheckedChangeListener(this);

		this.manualRadioBtn.setOnClickListener(this);
		this.findViewById(R.id.cont_update_set_back).setOnClickListener(this);
		this.findViewById(R.id.cont_update_set_upload)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cont_update_set_back:
			finish();
			break;
		case R.id.cont_update_set_manual:
			// fetch only when manual was already selected before this click
			if (flag) {
				getCorpContacts();
			}
			flag = true;
			break;
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.cont_update_set_weekauto) {
			TeleconferencePreferences.setSyncCycle("week");
			TeleconferencePreferences.save();
		} else if (checkedId == R.id.cont_update_set_monthauto) {
			TeleconferencePreferences.setSyncCycle("month");
			TeleconferencePreferences.save();
		} else if (checkedId == R.id.cont_update_set_manual) {
			TeleconferencePreferences.setSyncCycle("manual");
			TeleconferencePreferences.save();
			flag = false;
		}
	}

	private void getCorpContacts() {
		new DoGetCorpContactTask().execute();
	}

	class DoGetCorpContactTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Progress dialog shown while fetching the corporate contacts.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(
				ContactSyncSetting.this,
				null,
				getString(R.string.str_getting_corp_contacts), false,
				true);

		public DoGetCorpContactTask() {
			// cancel the task when the dialog is cancelled
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DoGetCorpContactTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// The dialog is already shown when the field is built, since ProgressDialog.show
			// displays it; cancelling it cancels the task, and onCancelled then dismisses it
			// instead of onPostExecute.
			this.progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Preferences are reloaded on the worker thread to read the stored anchor, which is
			// passed to doGetCorpContact with false.
			TeleconferencePreferences.load(getApplicationContext());
			long anchor = TeleconferencePreferences.getCorpContactAnchor();
			return ActivityUtil.doGetCorpContact(getApplicationContext(), anchor, false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			this.progressDialog.dismiss();
			// Zero means success; any other code goes to checkReturnCode with no message.
			if (result == 0) {
				ActivityUtil.showToast(ContactSyncSetting.this, "企业通讯录已更新！",
						Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
			} else {
				ActivityUtil.checkReturnCode(ContactSyncSetting.this, result, null);
			}
		}

		@Override
		protected void onCancelled() {
			this.progressDialog.dismiss();
			super.onCancelled();
		}
	}


}
