/*
 * Lets the user pick members for a direct call or a teleconference from a searchable contact list,
 * which can switch to a recent-calls list, with an alphabet strip for jumping between sections.
 * The chosen members sit in one selection list, taken from the contact adapter and shown in a
 * horizontal grid. The user's own entry is put back into that list after each reset. Typing in the
 * search box restarts a cursor loader with a filter, and each selection change posts a runnable
 * that resizes the grid and updates the labels and title. The start button runs a call task for
 * two entries or a conference task for more. A successful conference posts a prompt to write a
 * summary.
 */
package com.telvatix.businesscall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.adapter.ContactAdapter2;
import com.telvatix.businesscall.adapter.RecentAdapter;
import com.telvatix.businesscall.adapter.SelectContactGridAdapter;
import com.telvatix.businesscall.database.ConfGroupDao;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.ConferenceSummaryTask;
import com.telvatix.common.http.task.ContactCallTask;
import com.telvatix.common.http.task.TeleConferenceTask;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.ui.view.CSSListFragment;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.DateUtil;

import java.util.ArrayList;

/**
 * Three kinds of event drive the screen: list and grid taps, button clicks, and cursor-loader
 * callbacks for loader 0.
 */
public class TeleConferenceFragment extends CSSListFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private LinearLayout linear_start_btn;
	private LinearLayout linear_order_btn;
	private GridView selectMembersGrid;
	private HorizontalScrollView selectMembersScroll;
	private ContactAdapter2 contAdapter;
	private RecentAdapter recentAdapter;
	private SelectContactGridAdapter selectContAdapter;
	private Context mContext;
	private ListView contactList;
	private EditText srchEdit;
	private ImageButton clearSrchBtn;
	private Handler mHandler = new Handler();
	private LinearLayout linear_zimu; //Character on the right side
	/**
	 * Taken from the contact adapter in onActivityCreated, then given to the grid adapter. Every
	 * reset clears it and re-adds the own entry.
	 */
	private ArrayList<SelectContact> selectItems;
	private TextView overlay; // Character in the middle
	/**
	 * Set to true by a touch on the alphabet strip or by a non-idle scroll, and set back to false
	 * when the overlay hides. onScroll relabels the overlay only while it is true.
	 */
	private boolean visible = false;
	private TextView selcounttv, confstarttv, confordertv;
	/**
	 * Stays null when no user sid is stored or no corporate contact matches it. When set, it
	 * cannot be removed by tapping it in the grid.
	 */
	private SelectContact mSelfSC = null;

	public static final String ACTION_BROADCAST_REQUEST = "action_broadcast_request";	
	/**
	 * The intent must carry an "operate" extra. "finish_self" closes the host activity.
	 * "clear_select_contacts" empties the selection and puts the own entry back.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String operate = intent.getStringExtra("operate");			
			if(operate.equals("finish_self")){
				getActivity().finish();
			}else if(operate.equals("clear_select_contacts")){
				selectItems.clear();
				addOwnPhone(selectItems);
				contAdapter.notifyDataSetChanged();
				selectContAdapter.notifyDataSetChanged();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		IntentFilter filter = new IntentFilter(ACTION_BROADCAST_REQUEST);
		// This registration is paired with unregisterReceiver in onDestroy.
		mContext.registerReceiver(finishReceiver, filter);
		//Adding ownPhone
		UserPreferences.load(mContext);
		// Read after UserPreferences.load, so the stored sid is available.
		String uid = UserPreferences.getUserSid();
		if(!TextUtils.isEmpty(uid)){
			CorpContactDao corpDao = new CorpContactDao(mContext);
			// The own entry is built only when the user's sid matches a corporate contact record.
			CorpContact corp = corpDao.queryContactDetail(uid);
			if(corp != null){
				mSelfSC = new SelectContact();
				mSelfSC.setName(corp.getName());
				mSelfSC.setCorpContactSid(uid);
				mSelfSC.setUserType(corp.getType());
				mSelfSC.setNum(corp.getMobile());				
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.teleconference, container, false);

		linear_start_btn = (LinearLayout) v.findViewById(R.id.telconf_start_btn);
		linear_order_btn = (LinearLayout) v.findViewById(R.id.telconf_order_btn);
		linear_start_btn.setOnClickListener(this);
		linear_order_btn.setOnClickListener(this);

		selcounttv = (TextView) v.findViewById(R.id.selcounttv);
		confstarttv = (TextView) v.findViewById(R.id.conf_start_tv);
		confordertv = (TextView) v.findViewById(R.id.conf_order_tv);

		srchEdit = (EditText) v.findViewById(R.id.telconf_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);

		clearSrchBtn = (ImageButton) v.findViewById(R.id.telconf_srch_clear);
		// The clear button's visibility follows whether the field already holds text when the view
		// is created.
		if(!TextUtils.isEmpty(srchEdit.getText()))
		{
			clearSrchBtn.setVisibility(View.VISIBLE);
		} else {
			clearSrchBtn.setVisibility(View.GONE);
		}
		clearSrchBtn.setOnClickListener(this);

		selectMembersScroll = (HorizontalScrollView) v.findViewById(R.id.telconf_select_members_scroll);
		selectMembersGrid = (GridView) v.findViewById(R.id.telconf_select_members_grid);

		// The overlay is inflated without a parent and added straight to the window. It is not
		// focusable or touchable, so it floats over the list without taking input. onDestroy
		// removes it.
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		getActivity().getWindowManager().addView(overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
		linear_zimu = (LinearLayout) v.findViewById(R.id.telconf_zimu_list);
		// Touches on the strip are consumed and turned into list jumps by scrollToTouchedSection.
		linear_zimu.setOnTouchListener(zimuTouchListener);
		linear_zimu.setLongClickable(true);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contactList = getListView();
		// The adapter starts with no cursor and the list stays hidden until loader 0 delivers.
		// That first load has no bundle, so its filter is null.
		contAdapter = new ContactAdapter2(mContext, null);
		setListAdapter(contAdapter);
		setListShown(false);
		getLoaderManager().initLoader(0, null, this);
		contactList.setOnItemClickListener(this);
		Bundle b = getArguments();
		// When arguments are passed, the members of the group with the given sid are preselected
		// before the own entry is appended.
		if(b != null){
			ConfGroupDao gdao = new ConfGroupDao(mContext);
			ArrayList<SelectContact> members = gdao.query_by_sid(b.getString("sid"));
			contAdapter.setSelectContacts(members);
		}
		selectItems = contAdapter.getSelectedItems();
		addOwnPhone(selectItems);
		// Posted so the grid is resized after this setup has finished.
		mHandler.post(new ChangeGridWidthRunnalbe());
		selectContAdapter = new SelectContactGridAdapter(mContext, selectItems);
		selectMembersGrid.setAdapter(selectContAdapter);
		selectMembersGrid.setOnItemClickListener(this);
		contactList.setOnScrollListener(scrollListener);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
		// The filter stays null for the first load and later comes from the search text through
		// restartLoader.
		String filter = null;
		if(arg != null){
			filter = arg.getString("filter");
		}
		return new ContactLoader(mContext, filter);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		contAdapter.swapCursor(data);
		if (isResumed()) {
			setListShown(true);
			// The hint shows one less than the cursor's row count, so a 41-row cursor gives 40.
			srchEdit.setHint(String.format(getString(R.string.str_srch_cont_hint), data.getCount()-1));
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		contAdapter.swapCursor(null);
	}

	private void addOwnPhone(ArrayList<SelectContact> selectItems){
		// contains relies on SelectContact.equals, so the own entry is never added twice. Nothing
		// is added when it is null.
		if(mSelfSC != null && (!selectItems.contains(mSelfSC))){ 
			selectItems.add(mSelfSC);
		}
	}
	
	private TextWatcher srchWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// The clear button shows only while the field has focus and holds text.
			if(srchEdit.isFocused()){
				if(s.length() > 0){
					clearSrchBtn.setVisibility(View.VISIBLE);
				}else{
					clearSrchBtn.setVisibility(View.GONE);
				}
			}else{
				clearSrchBtn.setVisibility(View.GONE);
			}

			String filterStr = srchEdit.getText().toString();
			Bundle b = new Bundle();
			b.putString("filter", filterStr);
			// Every edit restarts loader 0 with the new filter, including edits that empty the
			// field. An empty filter brings back the recent-calls row at the top.
			getLoaderManager().restartLoader(0, b, TeleConferenceFragment.this);
			if(TextUtils.isEmpty(filterStr)){
				contAdapter.setShowRecent(true);
			}else{
				contAdapter.setShowRecent(false);
			}
			// If the recent list was showing, typing switches back to the contact list and
			// restores the alphabet strip and the scroll listener.
			if(contactList.getAdapter() != contAdapter){
				contactList.setAdapter(contAdapter);
				linear_zimu.setVisibility(View.VISIBLE);
				contactList.setOnScrollListener(scrollListener);
			}
		}
	};
	private View.OnFocusChangeListener srchFocusChangeListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hides the clear button when the field loses focus, even if it still holds text.
			if(hasFocus && srchEdit.getText().length() > 0){
				clearSrchBtn.setVisibility(View.VISIBLE);
			}else{
				clearSrchBtn.setVisibility(View.GONE);
			}
		}
	};

	private View.OnTouchListener zimuTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!visible) {
				// Marks the overlay as active so onScroll relabels it while the list jumps.
				visible = true;
			}
			scrollToTouchedSection(event);
			return true;
		}
		
	};
	
	public void scrollToTouchedSection( MotionEvent event ) {
		// Maps the touch height onto 27 sections and clamps the result to 0..26. For example,
		// y=300 on a 540-pixel strip gives 27*300/540 = 15. Dragging above the strip gives 0 and
		// dragging below it gives 26.
		int index = (int) (27 * event.getY() / linear_zimu.getHeight() );
		if (index < 0) {
			index = 0;
		} else if (index > 26) {
			index = 26;
		}
		int pos = contAdapter.getPositionForSection(index);
		// Moves the first row of the chosen section to the top of the list.
		contactList.setSelectionFromTop(pos, 0);
		disapearOverTip();
	}
	private Runnable disapearRunnable = new Runnable() {
		public void run() {
			overlay.setVisibility(View.INVISIBLE);
			visible = false;
		}
	};
	private void disapearOverTip() {
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide first means repeated calls keep the overlay up until one
		// second after the last call.
		mHandler.removeCallbacks(disapearRunnable);
		mHandler.postDelayed(disapearRunnable, 1000);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a drag or fling turns the overlay on. The idle state leaves the flag alone.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				visible = true;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (contAdapter != null && visible) {
				// Labels the overlay with the section of the first visible row, then restarts the
				// hide timer.
				String label = (String) contAdapter.getSections()[contAdapter.getSectionForPosition(firstVisibleItem)];
				overlay.setText(label);
				disapearOverTip();
			}
		}		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This matches the addView in onCreateView.
		getActivity().getWindowManager().removeView(overlay);
		mContext.unregisterReceiver(finishReceiver);
		// A pending summary prompt needs the activity, which is gone after this.
		mHandler.removeCallbacksAndMessages(null);
		// The recent adapter exists only if the recent list was ever opened. changeCursor(null)
		// releases its cursor.
		if(recentAdapter != null){
			recentAdapter.changeCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == contactList) {
			if(contactList.getAdapter() == contAdapter){
				// Row 0 opens the recent list only while the contact adapter shows it. The
				// alphabet strip and scroll listener are detached because their sections belong to
				// the contact list.
				if(pos == 0 && contAdapter.isShowRecent()){
					if(recentAdapter == null){
						Cursor c = ActivityUtil.getRecentCursor(mContext);
						recentAdapter = new RecentAdapter(mContext, c, contAdapter.getSelectedItems());
					}
					contactList.setAdapter(recentAdapter);
					linear_zimu.setVisibility(View.GONE);
					contactList.setOnScrollListener(null);
					return;
				}else{
					// The own entry is passed along with the row. When the call returns false, the
					// method returns before any refresh.
					boolean isSelected = contAdapter.changeItemCheckState(pos, mSelfSC);
					if(!isSelected){
						return;
					}
				}
				// Clearing the search restarts the loader through srchWatcher with an empty
				// filter.
				srchEdit.getText().clear();
			} else if(contactList.getAdapter() == recentAdapter){
				// In the recent list, row 0 goes back to the contact list.
				if(pos == 0){
					contactList.setAdapter(contAdapter);
					linear_zimu.setVisibility(View.VISIBLE);
					contactList.setOnScrollListener(scrollListener);
					return;
				} else {
					boolean isSelected = recentAdapter.changeItemCheckState(pos, mSelfSC);
					if(!isSelected){
						return;
					}
				}
			} 
		} else if(parent == selectMembersGrid){
			SelectContact sc = (SelectContact)selectContAdapter.getItem(pos);
			// The own entry stays in the grid. Tapping any other member removes it from the
			// selection.
			if(mSelfSC != null && mSelfSC.equals(sc)){
				return ;
			}else{
				selectItems.remove(sc);
			}
		}
		((CursorAdapter)contactList.getAdapter()).notifyDataSetChanged();
		selectContAdapter.notifyDataSetChanged();
		mHandler.post(new ChangeGridWidthRunnalbe());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.telconf_srch_clear:
			// Setting null text fires srchWatcher, which reloads the unfiltered list.
			srchEdit.setText(null);
			break;
		case R.id.telconf_order_btn:
			// The own entry counts toward the size, so one entry means nobody else is chosen.
			if(selectItems.size()<=1){
				Toast.makeText(mContext, R.string.str_select_telconf_member, Toast.LENGTH_SHORT).show();
			}else{
				addOwnPhone(selectItems);
				Intent i = new Intent(getActivity(), OrderConferenceActivity.class);
				Bundle bundle = new Bundle();
				// The selection list is passed to the order screen as a serializable extra.
				bundle.putSerializable("selectItems", selectItems);
				i.putExtras(bundle);
				startActivity(i);
			}
			break;
		case R.id.telconf_start_btn:
			if(selectItems.size()<=1){
				Toast.makeText(mContext, R.string.str_select_telconf_member, Toast.LENGTH_SHORT).show();
				break;
			}else if(selectItems.size()==2){
				// Calls the entry that is not the own one, which comes last after a preset group.
				startCall(selectItems.get(selectItems.get(1).equals(mSelfSC) ? 0 : 1));
			}else{
				// More than two entries start a conference with the whole selection.
				startConference();
			}
			// The start button stays disabled until the task's onPostExecute or onCancelled
			// enables it again.
			linear_start_btn.setEnabled(false);
			break;
		}
	}

	private void startCall(SelectContact contact) {
		// Clearing the search first reloads the full contact list through srchWatcher.
		srchEdit.getText().clear();

		DoCallTask task = new DoCallTask(); 
		task.execute(contact);
	}	

	private void startConference() {
		srchEdit.getText().clear();
		DoConferenceTask task = new DoConferenceTask();
		task.execute();
	}

	/**
	 * Sizes the grid to one 80dp column per selected entry. At density 2.0, three entries give
	 * 3*160 = 480 px. One entry disables both labels, and two entries label the button for a call.
	 * More than two entries label it for a conference, and more than four also show the count.
	 */
	private class ChangeGridWidthRunnalbe implements Runnable{
		@Override
		public void run() {
			int count = contAdapter.getSelectedItems().size();
			int itemWidth = dpToPixels(mContext.getResources(), 80);
			int width = count * itemWidth;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 4;
			params.bottomMargin = 4;
			params.leftMargin = 4;
			params.rightMargin = 4;
			if(count <= 2){
				confstarttv.setText(R.string.str_start_call);
				selcounttv.setVisibility(View.GONE);
				if(count == 1){
					confstarttv.setEnabled(false);
					confordertv.setEnabled(false);
					confstarttv.setTextColor(getResources().getColor(R.color.word_gray_disable));
					confordertv.setTextColor(getResources().getColor(R.color.word_gray_disable));
					((MainActivity)getActivity()).changeTitle(R.string.app_name);
				}else{
					confstarttv.setEnabled(true);
					confordertv.setEnabled(true);
					confstarttv.setTextColor(getResources().getColor(android.R.color.white));
					confordertv.setTextColor(getResources().getColor(android.R.color.white));
					((MainActivity)getActivity()).changeTitle(R.string.str_tele_call);
				}
			}else{
				confstarttv.setText(R.string.str_start_conference);
				confstarttv.setEnabled(true);
				confordertv.setEnabled(true);
				confstarttv.setTextColor(getResources().getColor(android.R.color.white));
				confordertv.setTextColor(getResources().getColor(android.R.color.white));
				((MainActivity)getActivity()).changeTitle(R.string.str_teleconference);
				if(count > 4)
				{
					selcounttv.setText(count+"人");
					selcounttv.setVisibility(View.VISIBLE);
				}else{
					selcounttv.setVisibility(View.GONE);
				}
			}
			selectMembersGrid.setLayoutParams(params); 
			// Each column is six pixels narrower than its slot, and the six-pixel spacing makes up
			// the difference.
			selectMembersGrid.setColumnWidth(itemWidth-6);// 设置列表项宽                                                                                             
			selectMembersGrid.setHorizontalSpacing(6); // 设置列表项水平间距   
			selectMembersGrid.setStretchMode(GridView.NO_STRETCH);       
			selectMembersGrid.setNumColumns(count);// 设置列数量=列表集合数 
			// Posted again so the scroll happens after the new layout parameters take effect. With
			// more than three entries it shows the right end of the row.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(count > 3){
						selectMembersScroll.fullScroll(View.FOCUS_RIGHT);
					}
				}
			});
		}
	}

	/**
	 * Holds the search filter, null on the first load, and passes it unchanged to
	 * ActivityUtil.getContactCursor.
	 */
	private static class ContactLoader extends AbstractCursorLoader {
		private String filter;

		public ContactLoader(Context context, String filter) {
			super(context);
			this.filter = filter;
		}

		@Override
		protected Cursor buildCursor() {
			return ActivityUtil.getContactCursor(getContext(), filter);
		}
	}

	private int dpToPixels(Resources res, int dp)
	{
		// The result is truncated to an int, so 80dp at density 1.5 gives 120 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
	
	/**
	 * Places one direct call to the chosen contact's number in the background while a progress
	 * dialog is shown.
	 */
	class DoCallTask extends AsyncTask<SelectContact, Void, Integer>{
		private final ProgressDialog progressDialog;
		private ContactCallTask task;
		private SelectContact person;

		public DoCallTask() {
			// ProgressDialog.show displays the dialog as soon as the task is constructed. The
			// dialog can be cancelled, and cancelling it cancels the task with interruption.
			progressDialog = ProgressDialog.show(TeleConferenceFragment.this.getActivity(), null,"正在发起呼叫请求，请稍等！", false, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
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
			person= params[0];
			task = new ContactCallTask(mContext, person.getNum());
			// Returns the return code from ContactCallTask. The task is kept so onPostExecute can
			// read its result message.
			return task.execute();
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			linear_start_btn.setEnabled(true);
			progressDialog.dismiss();
			// On success the contact is recorded through TeleGroupDao, and the selection is reset
			// to the own entry. Other codes go to checkReturnCode with the task's result as the
			// message.
			if(retCode == ReturnCode.success){
				ActivityUtil.showToast(mContext, "呼叫成功，准备接听电话", Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				TeleGroupDao telegroupdao = new TeleGroupDao(mContext);
				telegroupdao.insert(person);
				selectItems.clear();
				addOwnPhone(selectItems);	
				contAdapter.notifyDataSetChanged();
				selectContAdapter.notifyDataSetChanged();
				mHandler.post(new ChangeGridWidthRunnalbe());
			}else{
				String msg = (String)task.getResult();
				ActivityUtil.checkReturnCode(mContext, retCode, msg);
			}
		}

		@Override
		protected void onCancelled()
		{
			// Cancelling must also enable the button again and close the dialog, because
			// onPostExecute does not run after a cancel.
			linear_start_btn.setEnabled(true);
			progressDialog.dismiss();
			super.onCancelled();
		}
	}

	/**
	 * Starts a conference for the whole selection list in the background while a progress dialog
	 * is shown.
	 */
	class DoConferenceTask extends AsyncTask<Void, Void, Integer>{
		private final ProgressDialog progressDialog;
		private TeleConferenceTask task;

		public DoConferenceTask() {
			progressDialog = ProgressDialog.show(TeleConferenceFragment.this.getActivity(), null, getString(R.string.str_starting_conference), false, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					DoConferenceTask.this.cancel(true);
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
			// Reads selectItems when it runs, so the selection at that moment is what is sent.
			task = new TeleConferenceTask(mContext, selectItems);
			return task.execute();
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			linear_start_btn.setEnabled(true);
			progressDialog.dismiss();
			if(retCode == ReturnCode.success){
				final String conferenceIdentifier = (String)task.getResult();
				TeleGroupDao telegroupdao = new TeleGroupDao(mContext);
				// Stores the conference with its members before the clear below, because the same
				// list is emptied right after.
				telegroupdao.insert(conferenceIdentifier, selectItems);
				selectItems.clear();
				addOwnPhone(selectItems);
				contAdapter.notifyDataSetChanged();
				selectContAdapter.notifyDataSetChanged();
				mHandler.post(new ChangeGridWidthRunnalbe());

				ActivityUtil.showToast(mContext, R.string.str_telconf_success, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				// The summary prompt appears eight seconds later. onDestroy drops it if the
				// fragment is destroyed first.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						showSummaryTip(conferenceIdentifier);
					}					
				}, 8000);
				
			}else if(retCode == ReturnCode.server_inner_error){
				// A server internal error gets its own toast. All other failure codes go through
				// checkReturnCode.
				ActivityUtil.showToast(mContext, R.string.str_telconf_fail, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
			}else{
				String msg = (String)task.getResult();
				ActivityUtil.checkReturnCode(mContext, retCode, msg);
			}
		}

		@Override
		protected void onCancelled()
		{
			linear_start_btn.setEnabled(true);
			progressDialog.dismiss();
			super.onCancelled();
		}
		
		// 弹出分享内容对话框
		private void showSummaryTip(final String ecpId) {
			// The time is taken when the prompt appears, so the summary subject carries that
			// moment and not the moment of sharing.
			final long time = System.currentTimeMillis();
			AlertDialog.Builder builder = new AlertDialog.Builder(TeleConferenceFragment.this.getActivity());
			builder.setTitle("提示").setMessage("是否要编辑会议纪要？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// A three-line text field lets the user write the summary inside a second
					// dialog.
					final EditText contentedt = new EditText(mContext);
					contentedt.setMinLines(3);
					new AlertDialog.Builder(TeleConferenceFragment.this.getActivity())
					.setTitle("输入分享内容")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(contentedt)
					.setPositiveButton("分享", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final String content = contentedt.getText().toString();

							// The upload runs on a plain thread, and its result is posted back
							// through mHandler to show the message on the main thread.
							new Thread(new Runnable(){
								@Override
								public void run() {
									String subject;
									// The subject is the own name plus the date when the own entry
									// exists, and the date alone otherwise.
									if(mSelfSC != null){
										subject = mSelfSC.getName() + " " + DateUtil.getDateString(time);
									}else{
										subject = DateUtil.getDateString(time);
									}
									ConferenceSummaryTask task = new ConferenceSummaryTask(mContext, ecpId,  subject, content);
									final int ret = task.execute();
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											// Only success, a missing conference and a network
											// error get a message here. Any other code passes null
											// to checkReturnCode.
											String msg = null;
											if(ret == ReturnCode.success){
												msg = "分享会议纪要成功";
											}else if(ret == ReturnCode.object_not_exist){
												msg = "会议不存在，分享失败";
											}else if(ret == ReturnCode.network_error){
												msg = getString(R.string.str_check_network_link);
											}
											ActivityUtil.checkReturnCode(mContext, ret, msg);
										}										
									});
								}								
							}).start();
						}					
					}).setNegativeButton("取消", null).show();
				}
			});
			// Declining only closes the dialog.
			builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
}
