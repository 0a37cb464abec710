/*
 * Hosts the app's main screen: a content pane whose fragment is swapped through switchContent,
 * with a sliding menu holding SlideMenuFragment behind it. onCreate starts the background
 * services, restores or creates the content fragment and starts a throttled update check on a
 * worker thread. The conference actions (cancel, recall, member list, rename, delete) run network
 * tasks or local database calls. Worker threads hand their results back through mHandler, so
 * dialogs and toasts are only touched on the main thread. mContent and toFirst are shared by
 * switchContent and onBackPressed to decide what Back does.
 */
package com.telvatix.businesscall;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.telvatix.businesscall.database.ConfGroupDao;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.businesscall.service.AutoDumpService;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.CancelOrderConferenceTask;
import com.telvatix.common.http.task.TeleConferenceTask;
import com.telvatix.common.http.task.UpdateAppTask;
import com.telvatix.entity.AppInfo;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;
import com.telvatix.util.ActivityUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.software.update.BaseUpdateRunnable;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * The fragment currently in content_frame. onBackPressed reads it to choose the Back
	 * behaviour, and it is written to the saved state so it survives recreation.
	 */
	private Fragment mContent;
	private SlidingMenu sMenu;
	private ProgressDialog dialog;
	private TextView titleView;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the worker threads below run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences must be loaded before isShowGuide is read. The guide is started on top of
		// this activity, which still finishes its own setup.
		TeleconferencePreferences.load(getApplicationContext());
		boolean showGuide = TeleconferencePreferences.isShowGuide();
		if (showGuide) {
			startActivity(new Intent(this, ShowGuideActivity.class));
		}
		startService(new Intent(this, AutoDumpService.class));
		startService(new Intent(this, PushService.class));
		
		// Restores the fragment stored under the same "mContent" key that onSaveInstanceState
		// writes, so recreation keeps the selected page instead of falling back to the conference
		// page.
		if(savedInstanceState != null){
			mContent = getSupportFragmentManager()
					.getFragment(savedInstanceState, "mContent");
		}

		if(mContent == null) mContent = new TeleConferenceFragment();

		setContentView(R.layout.content_frame);
		
		findViewById(R.id.cont_menu_btn).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.main_title_view);
		
		getSupportFragmentManager()
				.beginTransaction().replace(R.id.content_frame, mContent)
				.commit();
		
		setBehindContentView(R.layout.menu_frame);

		getSupportFragmentManager()
				.beginTransaction().replace(R.id.menu_frame, new SlideMenuFragment())
				.commit();
		
		sMenu = getSlidingMenu();
		// Fullscreen touch mode lets a swipe anywhere over the content open the menu.
		sMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		handleAutoUpdate();
	}
	
	private void handleAutoUpdate() {
		BasePreferences.load(this);
		long lastCheck = TeleconferencePreferences.getVersionCheckTime();
		// Runs the check at most once every three days: 3*24*60*60*1000 = 259,200,000 ms, which
		// fits in an int. The stored check time is renewed only when a newer version is found, so
		// when none is found the check runs again on the next launch.
		if (System.currentTimeMillis() - lastCheck >= 3 * 24 * 60 * 60 * 1000) {
			new Thread() {
				public void run() {
					// The blocking update request runs off the main thread. A failed request or a
					// missing package info ends the thread without any message.
					PackageManager pm = getPackageManager();
					String pkg = getPackageName();
					try {
						PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
						String curVersionName = packageInfo.versionName;
						UpdateAppTask updateTask = new UpdateAppTask(getApplicationContext(), pkg);
						int ret = updateTask.execute();
						if (ret == ReturnCode.success) {
							AppInfo ai = (AppInfo)updateTask.getResult();
							String versionName = ai.getVersion();
							// Only a comparison result above zero, meaning the server version is
							// newer, leads to the update prompt. The prompt is posted to mHandler
							// because it shows UI.
							if (curVersionName != null && ActivityUtil.compareVersion(versionName, curVersionName) > 0) {
								TeleconferencePreferences.setVersionCheckTime();
								TeleconferencePreferences.save();
								BaseUpdateRunnable doUpdate = new BaseUpdateRunnable(MainActivity.this);
								doUpdate.setFeature(ai.getDesc());
								doUpdate.setUrl(ai.getAppUrl());
								doUpdate.setVersionName(versionName);
								doUpdate.setCurVersionName(curVersionName);
								mHandler.post(doUpdate);
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
					}
				};
			}.start();
		}
	}
	
	/**
	 * The hardware menu key reuses the title-bar button handler, so it toggles the sliding menu
	 * instead of showing an options menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		findViewById(R.id.cont_menu_btn).performClick();
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager()
				.putFragment(outState, "mContent", mContent);
	}
	
	/**
	 * 切换Menu中不同的Fragment
	 */
	public void switchContent(Fragment fragment, int id) {
		// Recording the fragment keeps onBackPressed and onSaveInstanceState in step with what is
		// shown. Clearing toFirst means a later Back with the menu open just hides the menu.
		mContent = fragment;
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.content_frame, fragment);
		trans.commit();
		sMenu.showContent();
		changeTitle(id);
		toFirst = false;
	}
	
	/**
	 * 改变不同Fragment对应的标题
	 * @param titleId 标题id
	 */
	public void changeTitle(final int titleId) {
		// The new-group button is shown only on the conference-group page, so every title change
		// also sets its visibility.
		if (titleId == R.string.str_conference_group) {
			findViewById(R.id.confgroup_new_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.confgroup_new_btn).setVisibility(View.GONE);
		}
		titleView.setText(titleId);
		
	}
	
	/**
	 * 切换Meun上Fragment到参会联系人
	 * @param meetid 召集会议时的meetingid
	 */
	public void switch2TeleConfWithArg(String meetid) {
		// The meeting id is passed as the "sid" argument. The menu selection moves to item 0 first
		// so it matches the conference page being shown.
		Bundle bundle = new Bundle();
		bundle.putString("sid", meetid);	
		TeleConferenceFragment tf = new TeleConferenceFragment();
		tf.setArguments(bundle);
		SlideMenuFragment smf = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		smf.changeNavSelect(0);
		switchContent(tf, R.string.str_teleconference);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cont_menu_btn:
				sMenu.toggle();
				break;
		}
	}
	
	private boolean toFirst = false;
	
	@Override
	public void onBackPressed() {
		// From any page other than the conference page, Back works in two steps. The first press
		// opens the menu and sets toFirst; the second, with the menu open, selects item 0 and
		// shows a new conference page. When toFirst is false, an open menu is just closed.
		if (sMenu.isMenuShowing()) {
			if (toFirst) {
				SlideMenuFragment smf = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
				smf.changeNavSelect(0);
				switchContent(new TeleConferenceFragment(), R.string.app_name);
			} else {
				sMenu.showContent();
			}
		} else {
			// Only the conference page lets Back leave the activity. The service and contact pages
			// first get to handle Back themselves, and the menu opens only when they report that
			// they did not.
			if (mContent instanceof TeleConferenceFragment) {
				super.onBackPressed();
			} else if (mContent instanceof ConfrenceServiceFragment){
				boolean b = ((ConfrenceServiceFragment) mContent).onBackPressed();
				if (!b) { 
					toFirst = true;
					sMenu.showMenu();
				}
			} else if (mContent instanceof EntContactFragment) {
				boolean isBackClick = ((EntContactFragment) mContent).isBackPerformclick();
				if (!isBackClick) {
					toFirst = true;
					sMenu.showMenu();
				}
			} else {
				toFirst = true;
				sMenu.showMenu();
			}
		}
	}
	
	/**
	 * 取消预约会议
	 * @param meetid 会议编号
	 */
	public void cancelConference(final String meetid) {
		// The progress dialog is kept in a field so the posted result handler can dismiss it. The
		// request runs on a worker thread and its outcome is handled on the main thread.
		dialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.str_cancel_order_conference_request));
		new Thread(new Runnable() {
			@Override
			public void run() {
				CancelOrderConferenceTask cocTask = new CancelOrderConferenceTask(getApplicationContext(), meetid);
				final int retCode = cocTask.execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						// Only a successful cancel removes the meeting from the local group table.
						// Each listed error code gets its own toast; any other code goes to
						// checkReturnCode without a message.
						if (retCode == ReturnCode.success) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_cancel_order_success, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
							new TeleGroupDao(getApplicationContext()).delete_meetid(meetid);
						} else if (retCode == ReturnCode.object_not_exist) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_order_conference_notexist, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.server_inner_error) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_cancel_order_fail, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.network_error) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_check_network_link, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else {
							ActivityUtil.checkReturnCode(MainActivity.this, retCode, null);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * 再次呼叫指定联系人
	 * @param contactItems 当前群组内的联系人
	 */
	public void reCallFromGroup(final ArrayList<SelectContact> contactItems) {
		// The two false flags make the dialog determinate and not cancellable, so it stays up
		// until the posted result dismisses it.
		dialog = ProgressDialog.show(MainActivity.this, null,
				getString(R.string.str_starting_conference), false, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TeleConferenceTask task = new TeleConferenceTask(
						getApplicationContext(), contactItems);
				final int retCode = task.execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (retCode == ReturnCode.success) {
							ActivityUtil.showToast(getApplicationContext(),
									R.string.str_telconf_success,
									Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.server_inner_error) {
							ActivityUtil.showToast(getApplicationContext(),
									R.string.str_telconf_fail,
									Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.network_error) {
							ActivityUtil.showToast(getApplicationContext(),
									R.string.str_check_network_link,
									Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else {
							// For codes not handled above, the task result is read as the server's
							// message text and passed to checkReturnCode.
							String msg = (String) task.getResult();
							ActivityUtil.checkReturnCode(MainActivity.this,
									retCode, msg);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 查看会议成员
	 * @param type 0 telegroup | 1 confgroup
	 * @param sid 传入参数 当type为0时是meetid | 当type为1时是confgroup的id
	 */
	public void showMemberList(int type, String sid) {
		View dialogView = getLayoutInflater().inflate(R.layout.list_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog1);
		dialog.setContentView(dialogView);
		TextView title = (TextView) dialogView.findViewById(R.id.list_dialog_title);
		title.setText(R.string.str_menu_view_member);
		ListView infoList = (ListView) dialogView.findViewById(R.id.list_dialog_list);
		ArrayList<SelectContact> items = null;
		// Type 0 looks members up by meeting id in the telephone group table and type 1 by group
		// id in the conference group table. Any other type leaves items null.
		if (type == 0) {
			items = new TeleGroupDao(getApplicationContext()).query_by_meetid(sid);
		} else if (type == 1) {
			items = new ConfGroupDao(getApplicationContext()).query_by_sid(sid);
		}
		ConfMemberAdapter infoAdapter = new ConfMemberAdapter(getApplicationContext(), items);
		infoList.setAdapter(infoAdapter);
		
		Button okBtn = (Button) dialogView.findViewById(R.id.list_dialog_okbtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public void showEditDialog(final String grpName, final String meetid) {
		View view = getLayoutInflater().inflate(R.layout.edittextdialog, null);
		final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog1);
		dialog.setContentView(view);
		
		TextView titleText = (TextView) view.findViewById(R.id.et_dialog_title);
		final EditText detailEdit = (EditText) view.findViewById(R.id.et_dialog_detail);
		detailEdit.requestFocus();

		Button okBtn = (Button) view.findViewById(R.id.et_dialog_okbtn);
		Button cancelBtn = (Button) view.findViewById(R.id.et_dialog_cancelbtn);	
		
		titleText.setText(grpName);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name shows a toast and leaves the dialog open. A non-empty name closes
				// the dialog and renames the local group, matched by both its old name and its
				// meeting id.
				String modifyName = detailEdit.getText().toString();
				if(TextUtils.isEmpty(modifyName)) {
					Toast.makeText(getApplicationContext(), R.string.str_input_cannot_be_null, Toast.LENGTH_SHORT).show();
				} else {
					dialog.dismiss();
					new TeleGroupDao(getApplicationContext()).update_groupName(grpName, meetid, modifyName);
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the keyboard, which the focus request above may have opened, before
				// closing the dialog.
				hideSoftKeyboard(detailEdit);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void hideSoftKeyboard(EditText detailEdit) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(detailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void showDeleteDialog(final String meetid) {
		View dialogView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog1);
		dialog.setContentView(dialogView);
		
		TextView titleText = (TextView) dialogView.findViewById(R.id.delete_dialog_title);
		titleText.setText(R.string.str_delete);
		TextView msgText = (TextView) dialogView.findViewById(R.id.delete_dialog_msg);
		msgText.setText(getString(R.string.str_confirm_delete));
		
		Button okBtn = (Button) dialogView.findViewById(R.id.delete_dialog_okbtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion happens only after confirmation and removes the meeting from the local
				// table only; no server request is made.
				dialog.dismiss();
				new TeleGroupDao(getApplicationContext()).delete_meetid(meetid);
			}
		});
		Button cancelBtn = (Button) dialogView.findViewById(R.id.delete_dialog_cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
	}
}
