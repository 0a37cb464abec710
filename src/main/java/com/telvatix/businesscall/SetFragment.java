/*
 * Provides the settings page, where each tapped row opens another screen, uploads the device
 * contacts after a confirmation, logs the user out, checks for an app update or opens a share
 * chooser. The contact upload runs in DoUploadContactsTask: it reads names and numbers from the
 * phone contacts provider off the UI thread, normalizes the numbers, sends them through
 * UploadContactsTask and reports the outcome on the UI thread. The update check runs in a plain
 * GetResultThread, which hands its outcome back through mHandler, either as a posted update
 * runnable or as message 1 or 2 shown as a toast. Only one check thread runs at a time.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.UpdateAppTask;
import com.telvatix.common.http.task.UploadContactsTask;
import com.telvatix.entity.AppInfo;
import com.telvatix.entity.Contact;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;
import com.telvatix.util.ActivityUtil;
import com.software.update.BaseUpdateRunnable;

import java.util.ArrayList;
import java.util.List;

public class SetFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created with the no-argument constructor when the fragment is built, so it is bound to that
	 * thread's looper; GetResultThread uses it to get from its background thread back to the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			int resId = 0;
			switch (msg.what) {
			case 1: // 当前已是最新版本
				resId = R.string.noneedupdatetext;
				break;
			case 2: // 检查或更新失败
				resId = R.string.updatefailed;
				break;
			default:
				break;
			}
			// The page may have been left while the check ran.
			if (isAdded()) {
				Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Holds the last check thread started; onClick reads it to skip starting a second check while
	 * one is still alive.
	 */
	private Thread getUpdateThread;

	public SetFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.set, container, false);
		TeleconferencePreferences.load(getActivity().getApplicationContext());
		v.findViewById(R.id.set_recharge_grp).setOnClickListener(this);
		v.findViewById(R.id.set_upload_contact_grp).setOnClickListener(this);
		v.findViewById(R.id.set_update_contact_grp).setOnClickListener(this);
		v.findViewById(R.id.set_switch_account_grp).setOnClickListener(this);
		v.findViewById(R.id.set_reset_password_grp).setOnClickListener(this);
		v.findViewById(R.id.set_check_update_grp).setOnClickListener(this);
		v.findViewById(R.id.set_help_grp).setOnClickListener(this);
		v.findViewById(R.id.set_feedback_grp).setOnClickListener(this);
		v.findViewById(R.id.set_about_grp).setOnClickListener(this);
		v.findViewById(R.id.set_share_grp).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_recharge_grp: {
			Intent i = new Intent(getActivity(), RechargeActivity.class);
			startActivity(i);
			break;
		}
		case R.id.set_upload_contact_grp: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The upload starts only from the positive button; the negative button just closes the
			// dialog.
			builder.setTitle("提示").setMessage("是否要上传手机通讯录到云端？")
					.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Builds a new task on every confirmation because an AsyncTask instance can be
					// executed only once.
					new DoUploadContactsTask().execute();
				}
			});
			builder.setNegativeButton("否",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// 生成对话框
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
		case R.id.set_update_contact_grp: {
			Intent i = new Intent(getActivity(), ContactSyncSetting.class);
			startActivity(i);
			break;
		}
		case R.id.set_switch_account_grp: {

			// Logging out stops the push service, then sets the stored login flag to false and
			// saves it before opening LoginActivity and finishing the host activity.
			getActivity().stopService(new Intent(getActivity(), PushService.class));
			Intent i = new Intent(getActivity(), LoginActivity.class);
			TeleconferencePreferences.load(getActivity());
			TeleconferencePreferences.setHasLogin(false);
			TeleconferencePreferences.save();
			startActivity(i);
			getActivity().finish();
			break;
		}
		case R.id.set_reset_password_grp: {
			Intent i = new Intent(getActivity(), ResetPwdActivity.class);
			startActivity(i);
			break;
		}
		case R.id.set_check_update_grp:
			// Repeated taps while a check is still running do nothing, so checks never stack.
			if (null == getUpdateThread || !getUpdateThread.isAlive()) {
				getUpdateThread = new GetResultThread();
				getUpdateThread.start();
			}
			break;
		case R.id.set_help_grp: {
			Intent i = new Intent(getActivity(), ShowGuideActivity.class);
			startActivity(i);
			break;
		}
		case R.id.set_feedback_grp: {
			Intent i = new Intent(getActivity(), FeedBackActivity.class);
			startActivity(i);
			break;
		}
		case R.id.set_share_grp: {
			// Shares a plain-text subject and body through the system chooser, which is titled
			// with the app name.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_share));
			intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.str_share_content));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
			break;
		}
		case R.id.set_about_grp: {
			Intent i = new Intent(getActivity(), AboutActivity.class);
			startActivity(i);
			break;
		}
		}
	}

	/**
	 * Both fields are set when the task is constructed, so it must be created on the UI thread
	 * while the fragment is attached; the activity is kept in mContext for the later steps.
	 */
	class DoUploadContactsTask extends AsyncTask<Void, Void, Integer> {
		private Context mContext = getActivity();
		/**
		 * ProgressDialog.show already displays the dialog during construction, and its last
		 * argument makes it cancelable, so the back key cancels it.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
				"正在上传手机通讯录，请稍等！", false, true);

		public DoUploadContactsTask() {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption, so onCancelled
					// runs instead of onPostExecute.
					DoUploadContactsTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ContentResolver con = mContext.getContentResolver();
			// Queries phone data rows, giving one row per number, so a contact with two numbers
			// becomes two Contact entries; column 0 is the name and column 1 is the number, as in
			// the projection.
			Cursor cursor = con.query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);

			List<Contact> conList = new ArrayList<Contact>();
			while (cursor.moveToNext()) {
				// Separators are removed first, then a +86 prefix is dropped and any other leading
				// plus is removed; for example, "+1 555-0100" becomes "+15550100" and then
				// "15550100".
				String phone = PhoneNumberUtils.stripSeparators(cursor.getString(1));
				if (phone != null && phone.startsWith("+86")) {
					phone = phone.substring(3);
				} else if (phone != null && phone.startsWith("+")) {
					phone = phone.substring(1);
				}
				conList.add(new Contact(cursor.getString(0), phone));
			}
			cursor.close();
			// UploadContactsTask.execute is called inside doInBackground, and its int return code
			// becomes this task's result.
			UploadContactsTask task = new UploadContactsTask(mContext, conList);
			return task.execute();
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			progressDialog.dismiss();
			// On success a centered toast is shown; any other code goes to
			// ActivityUtil.checkReturnCode.
			if (retCode == ReturnCode.success) {
				ActivityUtil.showToast(mContext, "上传通讯录成功！", Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
			} else {
				ActivityUtil.checkReturnCode(mContext, retCode, null);
			}
		}

		@Override
		protected void onCancelled() {
			// On a cancel the dialog must be closed here, because onPostExecute is not called.
			progressDialog.dismiss();
			super.onCancelled();
		}
	}

	/**
	 * Reads the installed version name, asks the server for the latest app information through
	 * UpdateAppTask, and sends every UI action through mHandler rather than touching views from
	 * this thread.
	 */
	public class GetResultThread extends Thread {
		// Taken when the check starts: after the page is left, getActivity() is null.
		private final Activity activity = getActivity();

		@Override
		public void run() {
			PackageManager manager = activity.getPackageManager();
			String packageName = activity.getPackageName();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(packageName, 0);
				String curVersionName = info.versionName;
				UpdateAppTask task = new UpdateAppTask(activity.getApplicationContext(), packageName);
				int retCode = task.execute();
				if (retCode == ReturnCode.success) {
					AppInfo ai = (AppInfo) task.getResult();
					String newVersionName = ai.getVersion();
					// Versions are compared part by part, numbers by value. Only a strictly greater
					// server version saves the check time and shows the update dialog.
					if (curVersionName != null && ActivityUtil.compareVersion(newVersionName, curVersionName) > 0) {
						TeleconferencePreferences.setVersionCheckTime();
						TeleconferencePreferences.save();
						// Posted to mHandler so it runs on the UI thread; it receives the server's
						// description, download URL, and both version names.
						BaseUpdateRunnable doUpdate = new BaseUpdateRunnable(activity);
						doUpdate.setFeature(ai.getDesc());
						doUpdate.setUrl(ai.getAppUrl());
						doUpdate.setVersionName(newVersionName);
						doUpdate.setCurVersionName(curVersionName);
						mHandler.post(doUpdate);
					} else {
						// Message 1 is sent when the server version is not newer or the installed
						// version name is null.
						mHandler.sendEmptyMessage(1);
					}
				} else {
					// Message 2 is sent when the request returns any code other than success.
					mHandler.sendEmptyMessage(2);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}
}
