/*
 * Shows a company contact directory kept in local SQLite tables as a department tree the user can
 * step into and back out of, plus a text search over all staff and a quick-action menu on each
 * person. onCreateView either starts a server sync through getCorpContacts, when no organisation
 * id is stored yet, or shows the user's saved department through initMyDepart. The sync runs on a
 * plain thread and posts its result back through mHandler, which then rebuilds the root level from
 * the database. Navigation state lives in the back button's tag (the server id of the department
 * on screen) and in staffcount, which getDataFromDB sets and callers read straight after. Typing
 * in the search box swaps the list between corpAdapter and a cursor-backed staffAdapter, and
 * actionBarClick checks which one is active to find the chosen contact.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.adapter.CorpContactListAdapter;
import com.telvatix.businesscall.adapter.StaffCursorAdapter;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.DepartmentDao;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.ContactCallTask;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.Department;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.quickaction.ActionItem;
import com.telvatix.quickaction.QuickActionBar;
import com.telvatix.util.ActivityUtil;

import java.util.ArrayList;

public class EntContactFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context mContext;
	private CorpContactListAdapter corpAdapter;
	protected StaffCursorAdapter staffAdapter;
	private TextView corpText;
	private ListView corpContList;
	private ImageView updateContBtn, backToSuper;
	private EditText srchEdit;
	private ImageButton clearSrchBtn;
	private LinearLayout search_grp_bg_ll;
	private Cursor staffCursor;
	private ProgressDialog progressDialog;
	private ListViewBitmapManager bitmapManager;
	/**
	 * Server id of the root organisation; a department equal to it is the top level, where the
	 * back button hides and the update button shows.
	 */
	private String orgSId;
	/**
	 * Staff count of the department most recently read by getDepartmentStaffs; each header is
	 * built from it right after getDataFromDB, so that call must come first.
	 */
	private int staffcount = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.ent_contact, container, false);

		TeleconferencePreferences.load(mContext);

		srchEdit = (EditText) v.findViewById(R.id.cont_corp_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);

		clearSrchBtn = (ImageButton) v.findViewById(R.id.cont_corp_srch_clear);
		// The clear button starts visible only if the box already holds text.
		if (!TextUtils.isEmpty(srchEdit.getText())) {
			clearSrchBtn.setVisibility(View.VISIBLE);
		} else {
			clearSrchBtn.setVisibility(View.GONE);
		}
		clearSrchBtn.setOnClickListener(this);

		search_grp_bg_ll = (LinearLayout) v.findViewById(R.id.search_grp_bg_ll);

		corpText = (TextView) v.findViewById(R.id.cont_corp_org);
		backToSuper = (ImageView) v.findViewById(R.id.cont_corp_back_superiors);
		backToSuper.setOnClickListener(backToSuperListener);

		updateContBtn = (ImageView) v.findViewById(R.id.cont_corp_updatecont);
		updateContBtn.setVisibility(View.VISIBLE);
		updateContBtn.setOnClickListener(updateContListener);

		corpContList = (ListView) v.findViewById(R.id.cont_corp_list);
		bitmapManager = new ListViewBitmapManager(corpContList);
		corpAdapter = new CorpContactListAdapter(mContext, new ArrayList<Object>(), this, bitmapManager, mHandler);
		corpContList.setAdapter(corpAdapter);
		corpContList.setOnItemClickListener(this);
		corpContList.setEmptyView(v.findViewById(android.R.id.empty));

		DepartmentDao depDao = new DepartmentDao(mContext);
		orgSId = depDao.getOrgSid();
		// An empty organisation id means no directory is stored yet, so the anchor is reset to 0
		// and saved before a full fetch.
		if (TextUtils.isEmpty(orgSId)) {
			TeleconferencePreferences.setCorpContactAnchor(0);
			TeleconferencePreferences.save();

			getCorpContacts();
		} else {
			initMyDepart();
		}

		return v;
	}

	/**
	 * Opens the user's own department. Away from the root, the back button shows and carries that
	 * department's id as its tag. The header reads name plus staff count, e.g. a department named
	 * Sales with 5 staff gives "Sales(5)".
	 */
	private void initMyDepart() {
		TeleconferencePreferences.load(mContext);
		String myDepartSId = TeleconferencePreferences.getMyDepartSid();
		if (!myDepartSId.equals(orgSId)) {
			backToSuper.setVisibility(View.VISIBLE);
			updateContBtn.setVisibility(View.GONE);
			backToSuper.setTag(myDepartSId);
		} else {
			backToSuper.setVisibility(View.GONE);
			updateContBtn.setVisibility(View.VISIBLE);
			backToSuper.setTag(null);
		}
		DepartmentDao dao = new DepartmentDao(mContext);
		String departName = dao.getDepartmentName(myDepartSId);
		ArrayList<Object> contacts = getDataFromDB(myDepartSId);
		corpText.setText(departName + "(" + staffcount + ")");
		corpAdapter.changeValue(contacts);
	}

	/**
	 * Created on the UI thread, so both its messages and the runnables getCorpContacts posts to it
	 * run there. It is handed to both adapters, and a what of 0 carries a call result whose text
	 * is shown in a toast, with an empty suffix when msg is null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				ResetPwdActivity.ConferenceObj confObj = (ResetPwdActivity.ConferenceObj) msg.obj;
				if (confObj.retcode == ReturnCode.success) {
					ActivityUtil.showToast(mContext, "正在发起呼叫，请等待！", Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				} else {
					ActivityUtil.showToast(mContext,
							"发起呼叫失败！" + (confObj.msg == null ? "" : confObj.msg),
							Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				}
			} else {
				super.handleMessage(msg);
			}
		};
	};
	private TextWatcher srchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button shows only while the box has focus and holds text.
			if (srchEdit.isFocused()) {
				if (s.length() > 0) {
					clearSrchBtn.setVisibility(View.VISIBLE);
				} else {
					clearSrchBtn.setVisibility(View.GONE);
				}
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}
			// Clearing the search puts back the department list and its header bar without
			// reloading it.
			if (s.length() < 1) {
				corpContList.setAdapter(corpAdapter);
				search_grp_bg_ll.setVisibility(View.VISIBLE);
			} else {
				String filterStr = srchEdit.getText().toString();
				// The previous search cursor is closed before a new one replaces it, so typing
				// leaves only the newest query open here.
				if (staffCursor != null && !staffCursor.isClosed()) {
					staffCursor.close();
				}
				staffCursor = createStaffCursor(mContext, filterStr);

				// The cursor adapter is built on the first non-empty search and reused afterwards.
				if (staffAdapter == null) {
					staffAdapter = new StaffCursorAdapter(mContext, staffCursor, bitmapManager, mHandler);
					staffAdapter.setSrchEditText(srchEdit);
				} else {
					staffAdapter.changeCursor(staffCursor);
				}
				search_grp_bg_ll.setVisibility(View.GONE);
				corpContList.setAdapter(staffAdapter);
			}
		}

	};

	private View.OnFocusChangeListener srchFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && srchEdit.getText().length() > 0) {
				clearSrchBtn.setVisibility(View.VISIBLE);
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Matches the filter as a substring of name, pinyin, T9 or mobile. For example, "138" becomes
	 * the pattern "%138%" on all four columns. Grouping by server_id keeps one row per contact.
	 */
	protected Cursor createStaffCursor(Context c, String filter) {
		SQLiteDatabase db = TeleconfDbHelper.getReadableInst(c);
		// The filter is bound as an argument so search text cannot alter the query
		String sql = "select * from corp_contact where displayname LIKE ? or namepy LIKE ?"
				+ " or T9 LIKE ? or mobile LIKE ?"
				+ " group by server_id order by namepy asc";
		String pattern = "%" + filter + "%";
		return db.rawQuery(sql, new String[] { pattern, pattern, pattern, pattern });
	}

	private View.OnClickListener backToSuperListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the id of the department now shown, and its parent becomes the next
			// level.
			String cur_parent_id = (String) v.getTag();
			DepartmentDao dao = new DepartmentDao(mContext);
			String parent_pid = dao.getDepartmentPId(cur_parent_id);
			String parentName = null;
			// When the parent is the root, the back button hides and update returns. Otherwise the
			// tag moves up one level. If no parent is found, visibility and tag stay as they are.
			if (parent_pid != null) {
				parentName = dao.getDepartmentName(parent_pid);
				if (orgSId.equals(parent_pid)) {
					v.setVisibility(View.GONE);
					updateContBtn.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.VISIBLE);
					backToSuper.setTag(parent_pid);
				}
			}
			ArrayList<Object> contacts = getDataFromDB(parent_pid);
			corpText.setText(parentName + "(" + staffcount + ")");
			corpAdapter.changeValue(contacts);
		}
	};

	private View.OnClickListener updateContListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			getCorpContacts();
		}
	};

	/**
	 * Builds one level of the tree: staff of the department sorted by pinyin first, then its child
	 * departments in _id order. It also resets staffcount as a side effect.
	 */
	private ArrayList<Object> getDataFromDB(String pId) {
		ArrayList<Object> datas = new ArrayList<Object>();
		SQLiteDatabase db = TeleconfDbHelper.getReadableInst(mContext);

		getDepartmentStaffs(db, datas, pId);
		String selection = "parent_id=?";
		Cursor departCur = db.query("department", null, selection, new String[] { pId }, null,
				null, "_id");
		while (departCur.moveToNext()) {
			long _id = departCur.getLong(departCur.getColumnIndex("_id"));
			String depart_name = departCur.getString(departCur.getColumnIndex("name"));
			String serverId = departCur.getString(departCur.getColumnIndex("server_id"));
			int hasChild = departCur.getInt(departCur.getColumnIndex("hasChild"));

			Department department = new Department();
			department.set_id(_id);
			department.setName(depart_name);
			department.setParent_id(pId);
			department.setServer_id(serverId);
			// A hasChild value of 1 marks a department that has sub-departments.
			department.setIsParent(hasChild == 1 ? true : false);

			datas.add(department);
		}

		departCur.close();

		return datas;
	}

	private void getDepartmentStaffs(SQLiteDatabase db, ArrayList<Object> datas, String pId) {
		// Reset so the count covers only this department and not earlier levels.
		staffcount = 0;
		String selection = "department=?";
		Cursor contCur = db.query("corp_contact", null, selection, new String[] { pId }, null, null,
				"namepy asc");
		staffcount += contCur.getCount();
		while (contCur.moveToNext()) {
			long _id = contCur.getLong(contCur.getColumnIndex("_id"));
			String name = contCur.getString(contCur.getColumnIndex("displayname"));
			String email = contCur.getString(contCur.getColumnIndex("email"));
			String mobile = contCur.getString(contCur.getColumnIndex("mobile"));
			String photoUrl = contCur.getString(contCur.getColumnIndex("photourl"));
			int sex = contCur.getInt(contCur.getColumnIndex("sex"));
			String pinyin = contCur.getString(contCur.getColumnIndex("namepy"));
			String T9 = contCur.getString(contCur.getColumnIndex("T9"));
			String sId = contCur.getString(contCur.getColumnIndex("server_id"));
			String userType = contCur.getString(contCur.getColumnIndex("usertype"));

			CorpContact contact = new CorpContact();
			contact.set_id(_id);
			contact.setSId(sId);
			contact.setName(name);
			contact.setMobile(mobile);
			contact.setEmail(email);
			contact.setDepartment(pId);
			contact.setPhotoUrl(photoUrl);
			contact.setSex(sex);
			contact.setPinyin(pinyin);
			contact.setT9(T9);
			contact.setType(userType);

			// Skips a contact the list already holds, as judged by CorpContact's equals.
			if (!datas.contains(contact))
				datas.add(contact);
		}
		contCur.close();
	}

	/**
	 * Replaces any showing progress dialog with a cancelable one, then runs the server sync off
	 * the main thread from the stored anchor. The UI work is posted back to mHandler. On success
	 * the view returns to the root organisation with the back button hidden.
	 */
	private void getCorpContacts() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.str_getting_corp_contacts), false,
				true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				long anchor = TeleconferencePreferences.getCorpContactAnchor();

				final int retcode = ActivityUtil.doGetCorpContact(mContext, anchor, false);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						if (retcode == ReturnCode.success) {
							if (backToSuper.getVisibility() == View.VISIBLE)
								backToSuper.setVisibility(View.GONE);
							DepartmentDao depDao = new DepartmentDao(mContext);
							orgSId = depDao.getOrgSid();

							ArrayList<Object> contacts = getDataFromDB(orgSId);
							corpText.setText(depDao.getDepartmentName(orgSId) + "(" + staffcount + ")");
							// An empty result leaves the list already on screen in place.
							if (contacts.size() > 0)
								corpAdapter.changeValue(contacts);
							ActivityUtil.showToast(mContext, "企业通讯录已更新！", Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
						} else {
							ActivityUtil.checkReturnCode(mContext, retcode, null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Lets the hosting screen pass the back key here. It steps up one department and returns true
	 * when the back button is showing, and returns false otherwise.
	 */
	public boolean isBackPerformclick() {
		boolean ret = false;
		if (backToSuper.getVisibility() == View.VISIBLE) {
			backToSuper.performClick();
			ret = true;
		}

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row view's tag carries the item it shows, either a Department or a person.
		Object data = view.getTag();
		if (isDepartment(data)) {
			Department department = (Department) data;
			// A department opens when it holds staff or child departments.
			String sId = department.getServer_id();
			ArrayList<Object> contacts = getDataFromDB(sId);
			// Opening a department with neither staff nor sub-departments only shows a toast and
			// keeps the current level.
			if (!contacts.isEmpty()) {
				updateContBtn.setVisibility(View.GONE);
				backToSuper.setVisibility(View.VISIBLE);
				backToSuper.setTag(sId);
				corpText.setText(department.getName() + "(" + staffcount + ")");
				corpAdapter.changeValue(contacts);
			} else {
				Toast.makeText(mContext, R.string.str_no_staff_department, Toast.LENGTH_SHORT).show();
			}
		} else {
			ActionItem actionCall = new ActionItem(getResources().getDrawable(R.drawable.action_call), getResources()
					.getString(R.string.str_start_call), this);
			ActionItem actionClip = new ActionItem(getResources().getDrawable(R.drawable.action_copy), getResources()
					.getString(R.string.str_action_copynum), this);
			ActionItem actionAdd = new ActionItem(getResources().getDrawable(R.drawable.action_add), getResources()
					.getString(R.string.str_action_addtomobile), this);

			// The bar remembers the list position, and every item uses this fragment as its
			// listener, so taps arrive in onClick's default branch.
			QuickActionBar qaBar = new QuickActionBar(view, position);
			qaBar.setEnableActionsLayoutAnim(true);
			qaBar.addActionItem(actionCall);
			qaBar.addActionItem(actionClip);
			qaBar.addActionItem(actionAdd);

			qaBar.show();
		}
	}

	/**
	 * Anything that is not a Department, including null, counts as a person.
	 */
	protected boolean isDepartment(Object data) {
		boolean ret = false;
		if (data instanceof Department) {
			ret = true;
		} else if (data instanceof CorpContact) {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees cached list images, the search cursor and any open sync dialog along with the
		// fragment.
		bitmapManager.releaseAllCache();
		if (staffCursor != null) {
			staffCursor.close();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cont_corp_srch_clear:
			srchEdit.setText(null);
			break;
		default:
			actionBarClick(v);
			break;
		}
	}

	/**
	 * The tapped view is the action's layout, whose tag holds its bar. The action is identified by
	 * comparing its label text with the string resources.
	 */
	private void actionBarClick(View v) {
		if (v instanceof LinearLayout) {
			LinearLayout actionsLayout = (LinearLayout) v;
			QuickActionBar bar = (QuickActionBar) actionsLayout.getTag();
			bar.dismissQuickActionBar();
			int listItemIdx = bar.getListItemIndex();

			TextView txtView = (TextView) actionsLayout.findViewById(R.id.qa_actionItem_name);
			String actionName = txtView.getText().toString();

			CorpContact corpContact = null;
			// With the department list active, the item at the index is already a CorpContact.
			// With the search list active, the item is a cursor row, and the full contact is
			// loaded by its server_id.
			if (corpContList.getAdapter() == corpAdapter) {
				corpContact = (CorpContact) corpAdapter.getItem(listItemIdx);
			} else {
				Cursor cur = (Cursor) staffAdapter.getItem(listItemIdx);
				String sId = cur.getString(cur.getColumnIndex("server_id"));
				CorpContactDao dao = new CorpContactDao(mContext);
				corpContact = dao.queryContactDetail(sId);
			}

			String mobile = corpContact.getMobile();
			if (actionName.equals(getResources().getString(R.string.str_action_addtomobile))) {
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				// Devices whose model name starts with "OM" get a different MIME type, while the
				// extras are the same.
				if (Build.MODEL.startsWith("OM")) {
					intent.setType("vnd.android.cursor.item/person");
					intent.putExtra("name", corpContact.getName());
					intent.putExtra("email", corpContact.getEmail());
					intent.putExtra("phone", mobile);
					intent.putExtra("phone_type", Phone.TYPE_MOBILE);
				} else {
					intent.setType("vnd.android.cursor.item/contact");
					intent.putExtra("name", corpContact.getName());
					intent.putExtra("email", corpContact.getEmail());
					intent.putExtra("phone", mobile);
					intent.putExtra("phone_type", Phone.TYPE_MOBILE);
				}
				// A SecurityException from starting the contacts screen is only logged.
				try {
					startActivity(intent);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			} else if (actionName.equals(getResources().getString(R.string.str_action_copynum))) {
				// With no mobile number, nothing is copied and no toast appears.
				if (!TextUtils.isEmpty(mobile)) {
					boolean isClipped = copyToClipboard(mContext, mobile);
					if (isClipped) {
						Toast.makeText(mContext, "已将号码复制到剪贴板", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (actionName.equals(getResources().getString(R.string.str_start_call))) {
				SelectContact contact = new SelectContact();
				contact.setName(corpContact.getName());
				contact.setCorpContactSid(corpContact.getSId());
				contact.setUserType(corpContact.getType());
				contact.setNum(mobile);
				new DoCallTask().execute(contact);
			}
		}
	}

	/**
	 * Places a call request for one selected contact. The dialog is created as the task is
	 * constructed, so it must be built while the fragment has an activity. Cancelling the dialog
	 * cancels the task, and onCancelled then dismisses the dialog.
	 */
	class DoCallTask extends AsyncTask<SelectContact, Void, Integer> {
		private final ProgressDialog progressDialog = ProgressDialog
				.show(getActivity(), null, "正在发起呼叫请求，请稍等！", false, true);
		private SelectContact person;
		private ContactCallTask task;

		public DoCallTask() {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					DoCallTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(SelectContact... params) {
			person = params[0];

			task = new ContactCallTask(mContext, person.getNum());

			// The call request runs here, off the main thread, and its return code goes to
			// onPostExecute.
			return task.execute();
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			progressDialog.dismiss();
			if (retCode == ReturnCode.success) {
				ActivityUtil.showToast(mContext, "呼叫成功，准备接听电话", Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);

				// Only a successful call stores the contact through TeleGroupDao.
				new TeleGroupDao(mContext).insert(person);
			} else {
				// On failure, the task's result is passed as the message for the return-code
				// check.
				String msg = (String) task.getResult();
				ActivityUtil.checkReturnCode(mContext, retCode, msg);
			}
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			super.onCancelled();
		}
	}

	/**
	 * Uses the old text clipboard before Honeycomb and a plain-text ClipData from then on. Any
	 * exception is swallowed and reported as false.
	 */
	public boolean copyToClipboard(Context context, String text) {
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData.newPlainText(
						"clip_mobile", text);
				clipboard.setPrimaryClip(clip);
			}
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}
}
