/*
 * Lets the user pick contacts to add to the meeting named by the meetingId argument. It merges
 * local contacts and corporate contacts from two SQLite databases into one cursor that is
 * deduplicated and sorted, and shows it in a ContactAdapter list. Typing in the search field
 * re-runs the query with the text as a LIKE filter and swaps in the new cursor. A digits-only
 * search that matches nothing yields a single placeholder row holding the typed number. The list
 * and the horizontal grid share the adapter's selected-items list, so clicks in either edit that
 * one list; a posted runnable then resizes and scrolls the grid. A letter index strip and list
 * scrolling show a floating overlay naming the current section, hidden one second after its last
 * update.
 */
package com.telvatix.businesscall;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.adapter.ContactAdapter;
import com.telvatix.businesscall.adapter.SelectContactGridAdapter;
import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.AddMemberTask;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.ConstDefine;
import com.telvatix.util.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class AddMemberFragment extends Fragment implements View.OnClickListener,
		OnItemClickListener {

	/**
	 * Holds the application context rather than the activity, so the DAOs and adapters built from
	 * it outlive the activity.
	 */
	private Context mContext;
	private String lastFragment;
	private ListView contactList;
	private String meetingId;
	private ImageButton clearSrchBtn;
	private EditText srchEdit;
	private Handler mHandler = new Handler();
	/**
	 * Gates overlay updates in onScroll: set by a user scroll or an index-strip touch, and cleared
	 * when the overlay hides, so layout-driven scroll callbacks alone leave the overlay untouched.
	 */
	private boolean visible = false;
	private TextView overlay;

	private ContactAdapter contAdapter;
	/**
	 * The cursor currently shown by contAdapter. Every replacement closes the old one first, and
	 * onDestroy closes the last.
	 */
	private Cursor mCursor;

	private LinearLayout linear_zimu;

	private GridView selectMembersGrid;
	private SelectContactGridAdapter selectContAdapter;
	private ArrayList<SelectContact> selectItems;
	private ProgressDialog dialog;
	private int screenWidth;
	private HorizontalScrollView selectMembersScroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.addmember, container, false);

		// Both arguments are read without a null check, so the fragment must be created with an
		// arguments bundle.
		lastFragment = getArguments().getString("fragment_label");
		meetingId = getArguments().getString("meetingId");

		srchEdit = (EditText) v.findViewById(R.id.add_member_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);
		clearSrchBtn = (ImageButton) v
				.findViewById(R.id.add_member_srch_clear);
		if (!TextUtils.isEmpty(srchEdit.getText())) {
			clearSrchBtn.setVisibility(View.VISIBLE);
		} else {
			clearSrchBtn.setVisibility(View.GONE);
		}
		clearSrchBtn.setOnClickListener(this);
		// The back button lives in the activity layout, not this fragment's view; onClick pops
		// this fragment off the back stack.
		getActivity().findViewById(R.id.cont_back_btn).setOnClickListener(this);

		contactList = (ListView) v.findViewById(R.id.add_member_list);
		mCursor = getContactCursor("");

		// The hint shows the unfiltered row count minus one, with rows counted after
		// deduplication.
		srchEdit.setHint(String.format(
				getString(R.string.str_srch_cont_hint),
				mCursor.getCount() - 1));
		contAdapter = new ContactAdapter(mContext, mCursor);
		// Pre-marks contacts already stored for this meeting as selected.
		contAdapter.setSelectContacts(new TeleGroupDao(mContext)
				.query_by_meetid(meetingId));
		contactList.setAdapter(contAdapter);
		contactList.setOnItemClickListener(this);

		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// The overlay is a separate window that cannot be touched or focused, so it floats over
		// the list without stealing input. onDestroy must remove it, or the window outlives the
		// fragment.
		getActivity().getWindowManager().addView(overlay, lp);

		linear_zimu = (LinearLayout) v.findViewById(R.id.add_member_zimu_list);
		linear_zimu.setOnTouchListener(zimuTouchListener);
		linear_zimu.setLongClickable(true);

		contactList.setOnScrollListener(scrollListener);

		selectMembersScroll = (HorizontalScrollView) v
				.findViewById(R.id.add_member_sel_members_scroll);
		selectMembersGrid = (GridView) v
				.findViewById(R.id.add_member_sel_members_grid);
		// selectItems is the adapter's own selection list, not a copy, so the grid adapter below
		// displays the same list the contact list toggles.
		selectItems = contAdapter.getSelectedItems();
		addOwnPhone(selectItems); // 添加自己的本地
		// The runnable runs after onCreateView returns, so it sees screenWidth, which is assigned
		// a few lines later.
		mHandler.post(new ChangeGridWidthRunnalbe(mContext, false));
		selectContAdapter = new SelectContactGridAdapter(mContext, selectItems);
		selectMembersGrid.setAdapter(selectContAdapter);
		selectMembersGrid.setOnItemClickListener(this);

		screenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();

		return v;
	}

	/**
	 * Builds the contact list for a filter. An empty filter selects everything; otherwise each
	 * query matches T9, number or display name containing the filter. Mobile numbers always come
	 * from corp_contact, and work numbers only when the only-mobile preference is off. The cursors
	 * are merged, passed to DuplicateRemovalCursor, and closed once their rows have been copied.
	 */
	private Cursor getContactCursor(String filter) {
		SQLiteDatabase db = TeleconfDbHelper.getReadableInst(mContext);
		SQLiteDatabase contdb = ContactDbHelper.getInst(mContext);

		TeleconferencePreferences.load(mContext);
		boolean isOnlyMobile = TeleconferencePreferences
				.isOnlyMobileConference();
		String corp_mobile_sql = null, corp_worktel_sql = null, cont_sql = null;
		String[] selectionArgs = null;
		TeleconferencePreferences.getPhone();

		if (TextUtils.isEmpty(filter)) {
			corp_mobile_sql =
					"SELECT corp_contact._id, corp_contact.displayname,corp_contact.namepy, corp_contact.T9,corp_cont_phones.number,corp_contact.server_id,corp_contact.usertype FROM corp_contact ,corp_cont_phones WHERE "
							+ "corp_contact.server_id = corp_cont_phones.contact_id AND corp_cont_phones.num_type = 1"// 只找出类型为手机号码的
							+ " ORDER BY corp_contact.namepy ASC";
			if (!isOnlyMobile) {
				corp_worktel_sql =" SELECT corp_contact._id, corp_contact.displayname,corp_contact.namepy, corp_contact.T9,corp_cont_phones.number,corp_contact.server_id,corp_contact.usertype  FROM corp_contact ,corp_cont_phones WHERE "
								+ "corp_contact.server_id = corp_cont_phones.contact_id AND corp_cont_phones.num_type = 2 "// 只找出类型为电话号码的
								+ " ORDER BY corp_contact.namepy ASC";
			}
			cont_sql = "SELECT contact._id, contact.displayname, contact.namepy,contact.T9, contact.phonenumber FROM contact ORDER BY contact.namepy ASC";
		} else {
			// the filter is bound as an argument to each of the three LIKE clauses
			selectionArgs = new String[] { filter, filter, filter };
			corp_mobile_sql =
					"SELECT corp_contact._id, corp_contact.displayname,corp_contact.namepy, corp_contact.T9,corp_cont_phones.number,corp_contact.server_id,corp_contact.usertype FROM corp_contact ,corp_cont_phones WHERE"
							+" corp_contact.server_id = corp_cont_phones.contact_id AND corp_cont_phones.num_type = 1"// 只找出类型为手机号码的
							+" AND (corp_contact.T9 LIKE '%' || ? || '%'"
							+ " OR corp_cont_phones.number LIKE '%' || ? || '%'"
							+ " OR corp_contact.displayname LIKE '%' || ? || '%')"
							+ " ORDER BY corp_contact.namepy ASC";
			if (!isOnlyMobile) {
				corp_worktel_sql = "SELECT corp_contact._id, corp_contact.displayname,corp_contact.namepy, corp_contact.T9,corp_cont_phones.number,corp_contact.server_id,corp_contact.usertype FROM corp_contact ,corp_cont_phones WHERE "
						+ "corp_contact.server_id = corp_cont_phones.contact_id AND corp_cont_phones.num_type = 2"// 只找出类型为电话号码的
						+ " AND (corp_contact.T9 LIKE '%' || ? || '%'"
						+ " OR corp_cont_phones.number LIKE '%' || ? || '%'"
						+ " OR corp_contact.displayname LIKE '%' || ? || '%')"
						+ " ORDER BY corp_contact.namepy ASC";
			}
			cont_sql = "SELECT contact._id, contact.displayname, contact.namepy,contact.T9, contact.phonenumber FROM contact WHERE contact.T9 LIKE '%' || ? || '%'"
					+ " OR contact.phonenumber LIKE '%' || ? || '%'"
					+ " OR contact.displayname LIKE '%' || ? || '%'"
					+ " ORDER BY contact.namepy ASC";

		}

		Cursor corp_mobile_cur = db.rawQuery(corp_mobile_sql, selectionArgs);
		Cursor cont_cur = contdb.rawQuery(cont_sql, selectionArgs);
		Cursor corp_worktel_cur =null;
		MergeCursor cur = null;
		// Merge order is local contacts, corporate mobile, then corporate work numbers. This order
		// decides which row survives deduplication.
		if (!isOnlyMobile){
			corp_worktel_cur = db.rawQuery(corp_worktel_sql, selectionArgs);
			cur = new MergeCursor(new  Cursor[]{cont_cur, corp_mobile_cur, corp_worktel_cur });
		}else {
		 cur = new MergeCursor(new Cursor[] {cont_cur, corp_mobile_cur });
		}
		// Column names come from the corporate query, so the result always has seven columns, even
		// when only local rows matched.
		Cursor curnew = DuplicateRemovalCursor(cur,corp_mobile_cur.getColumnNames(),filter);
		corp_mobile_cur.close();
		if (corp_worktel_cur != null){
			corp_worktel_cur.close();
		}

		cont_cur.close();
		return curnew;
	}
	
	/**
	 * Copies every row into a HashMap keyed by pinyin name plus an MD5 of "name: number", so one
	 * name and number pair keeps one row. Because put overwrites, the row from the later cursor
	 * wins, so a corporate entry replaces a local one with the same name and number. The entries
	 * are then sorted by key into a MatrixCursor.
	 */
	private Cursor DuplicateRemovalCursor(Cursor cursor,String[] columnStr,String xFilter){
		HashMap<String, SelectContact> ContactMap = new HashMap<String, SelectContact>();
		MatrixCursor curr = null;
		if (cursor!=null&&cursor.getCount()>0){
			for(cursor.moveToFirst();!(cursor.isAfterLast()); cursor.moveToNext())
			{
				SelectContact contact = new SelectContact();
				contact.setContactId(cursor.getInt(0));
				contact.setName(cursor.getString(1));
				contact.setNamepy(cursor.getString(2));
				contact.setT9(cursor.getString(3));
				contact.setNum(cursor.getString(4));
				// MergeCursor reports the column count of the cursor supplying the current row.
				// Five columns means a local contact, which gets the local user type and no
				// corporate server id.
				if (cursor.getColumnCount()>5){
					contact.setCorpContactSid(cursor.getString(5));
					contact.setUserType(cursor.getString(6));
				}
				else{
					contact.setUserType(ConstDefine.CORP_CONTACT_LOCAL);
				}
				// String.valueOf turns a null name or pinyin into the text "null" rather than
				// throwing, so such rows still get a key.
				String maps_key = String.valueOf(contact.getNamepy())+MD5.getMD5String(String.valueOf(contact.getName())+": "+contact.getNum());
				ContactMap.put(maps_key, contact);
			}
			cursor.close();
			List<Entry<String,SelectContact>> infoIds = new ArrayList<Entry<String, SelectContact>>(ContactMap.entrySet());
			Collections.sort(infoIds,
	                new Comparator<Entry<String, SelectContact>>() {
	                    @Override
	                    public int compare(Entry<String, SelectContact> lhs, Entry<String, SelectContact> rhs) {
	                         // Keys begin with namepy, so rows sort by pinyin name first, and ties
	                         // between equal names fall back to the order of the digest text.
	                         return lhs.getKey().toString().compareTo(rhs.getKey());
	                    }
			});
			
			curr = new MatrixCursor(columnStr);
			
			for (int i = 0; i < infoIds.size(); i++) {
				SelectContact contact = infoIds.get(i).getValue();
				Object[] row = new Object[]{
						contact.getContactId(),
						contact.getName(),
						contact.getNamepy(),
						contact.getT9(),
						contact.getNum(),
						contact.getCorpContactSid(),
						contact.getUserType()
					};
				curr.addRow(row);
			}
		}
		else{
			curr = new MatrixCursor(columnStr);
			// An empty filter reaches here as "", and Long.parseLong throws for it, so an empty
			// list gets no placeholder row. For filter "13800", parsing succeeds and one row is
			// added with id 1, type 3 and number "13800".
			if (xFilter!=null){
				// a purely numeric filter with no match is offered as an unknown number
				try 
		        {   
					Long.parseLong(xFilter);
					Object[] row = new Object[]{
							1,
							"陌生人",
							"moshengren",
							"",
							xFilter,
							"",
							3
						};
					curr.addRow(row);
		        }
		        catch(NumberFormatException e){

		            // A non-numeric filter with no matches simply leaves the cursor empty.
		            e.printStackTrace();
		            
		        }
			}
		}
		return curr;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		getActivity().getWindowManager().removeView(overlay);

		// Clearing the text fires afterTextChanged, which runs the contact query again.
		srchEdit.getText().clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cont_back_btn:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	private TextWatcher srchWatcher = new TextWatcher() {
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
			// The clear button shows only while the field has focus and text; every other case
			// hides it.
			if (srchEdit.isFocused()) {
				if (s.length() > 0) {
					clearSrchBtn.setVisibility(View.VISIBLE);
				} else {
					clearSrchBtn.setVisibility(View.GONE);
				}
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}

			String filterStr = srchEdit.getText().toString();
			// The old cursor is closed before the new query, and changeCursor swaps the new one
			// into the adapter.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}

			mCursor = getContactCursor(filterStr);
			contAdapter.changeCursor(mCursor);
		}

	};

	private OnFocusChangeListener srchFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && srchEdit.getText().length() > 0) {
				clearSrchBtn.setVisibility(View.VISIBLE);
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}
		}
	};

	private OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				visible = true;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (contAdapter == null) {
				return;
			}
			if (visible == false) {
				return;
			}
			// The section text is taken from the adapter's section array at the index of the first
			// visible row.
			String sections = (String) contAdapter.getSections()[contAdapter
					.getSectionForPosition(firstVisibleItem)];
			overlay.setText(sections);
			// Each update restarts the one-second hide timer, so the overlay stays up while
			// scrolling continues.
			disapearOverTip();
		}
	};
	private OnTouchListener zimuTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!visible) {
				visible = true;
			}
			scrollToTouchedSection(event);
			return true;
		}

	};

	/**
	 * Maps the touch height to one of 27 index sections, clamped to 0 to 26, then jumps the list
	 * to that section's first row. For example, with a 540-pixel strip, a touch at y=100 gives
	 * 100*27/540 = 5. Touches above or below the strip yield out-of-range values and are clamped.
	 */
	public void scrollToTouchedSection(MotionEvent ev) {
		// 算出位于列表的行号
		int h = linear_zimu.getHeight();
		float touchy = ev.getY();
		int section = (int) (touchy * 27 / h);
		if (section < 0) {
			// 第一行
			section = 0;
		} else if (section > 26) {
			// 最后一行
			section = 26;

		}
		int pos = contAdapter.getPositionForSection(section);
		contactList.setSelectionFromTop(pos, 0);
		disapearOverTip();
	}

	private void disapearOverTip() {
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting again keeps a single timer, so the overlay
		// hides 1000 ms after the last call.
		mHandler.removeCallbacks(disapearRunnable);
		mHandler.postDelayed(disapearRunnable, 1000);
	}

	private Runnable disapearRunnable = new Runnable() {
		@Override
		public void run() {
			overlay.setVisibility(View.INVISIBLE);
			// Resetting visible means later scroll callbacks leave the overlay alone until the
			// user scrolls or touches the index again.
			visible = false;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		boolean isAdd = false;
		if (parent == contactList) {
			// The adapter changes its own selection list, which selectItems refers to. Clearing
			// the search afterwards re-queries the full list.
			contAdapter.changeItemCheckState(pos);
			srchEdit.getText().clear();
			isAdd = true;
		} else if (parent == selectMembersGrid) {
			// Removing from the shared list also unselects the contact in the list adapter, and
			// both adapters are then refreshed.
			selectItems.remove(selectContAdapter.getItem(pos));
		}
		contAdapter.notifyDataSetChanged();
		selectContAdapter.notifyDataSetChanged();
		mHandler.post(new ChangeGridWidthRunnalbe(mContext, isAdd));
	}

	/**
	 * Sizes the selection grid so each member takes a third of the screen, then scrolls to the
	 * newest members. With count 0 the grid collapses to 0 by 0. The isAdd flag widens the grid by
	 * one extra cell.
	 */
	private class ChangeGridWidthRunnalbe implements Runnable {

		private boolean isAdd;

		public ChangeGridWidthRunnalbe(Context context, boolean isAdd) {
			this.isAdd = isAdd;
		}

		@Override
		public void run() {
			int count = selectItems.size();
			// For example, screenWidth 728 gives cellwidth 240. Two selected members after an add
			// give width (2+1)*240 = 720.
			int cellwidth = (screenWidth - 8) / 3;
			int width = 0;
			LayoutParams lp = null;
			if (count > 0) {
				if (isAdd) {
					width = (count + 1) * cellwidth;
				} else {
					width = count * cellwidth;
				}
				lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
				lp.topMargin = 4;
				lp.bottomMargin = 4;
				lp.leftMargin = 4;
				lp.rightMargin = 4;

			} else {
				lp = new LayoutParams(0, 0);
			}
			selectMembersGrid.setLayoutParams(lp);
			selectMembersGrid.setColumnWidth(cellwidth - 10);
			selectMembersGrid.setHorizontalSpacing(10);
			selectMembersGrid.setStretchMode(GridView.NO_STRETCH);
			// One column per member keeps the grid in a single row that scrolls sideways.
			selectMembersGrid.setNumColumns(selectItems.size());

			int viewheight = selectMembersScroll.getHeight();
			if (count > 3) {
				// For example, with 5 members and cellwidth 240 the view scrolls to (5-4)*240+156
				// = 396. Three or fewer members fit on screen, so the view returns to the start.
				selectMembersScroll.scrollTo((count - 4) * cellwidth + 156,
						viewheight);
			} else {
				selectMembersScroll.scrollTo(0, 0);
			}
		}
	}

	/**
	 * Runs the blocking AddMemberTask on a new thread and posts the outcome to the main thread
	 * through mHandler. Only success stores the members in TeleGroupDao. Every outcome, including
	 * return codes with no toast, dismisses the dialog and pops the fragment.
	 */
	private void addMembers(final ArrayList<SelectContact> selectItems) {
		srchEdit.getText().clear();
		dialog = ProgressDialog.show(this.getActivity(), null,
				getString(R.string.str_submit_request));

		new Thread(new Runnable() {

			@Override
			public void run() {
				AddMemberTask task = new AddMemberTask(mContext, meetingId,
						selectItems);
				final int retCode = task.execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if(retCode == ReturnCode.success){
							TeleGroupDao mTeleDao = new TeleGroupDao(
									mContext);
							mTeleDao.insert(meetingId, selectItems);
							ActivityUtil
							.showToast(
									mContext,
									R.string.str_invite_contact_success,
									Toast.LENGTH_LONG, Gravity.CENTER,
									0, 0);
						}else if (retCode == ReturnCode.server_inner_error){
							ActivityUtil
							.showToast(
									mContext,
									R.string.str_invite_contact_fail,
									Toast.LENGTH_LONG, Gravity.CENTER,
									0, 0);
							
						}else if (retCode == ReturnCode.network_error){
							ActivityUtil
							.showToast(
									mContext,
									R.string.str_invite_contact_fail,
									Toast.LENGTH_LONG, Gravity.CENTER,
									0, 0);
						}else if (retCode == ReturnCode.not_login){
							ActivityUtil
							.showToast(
									mContext,R.string.str_not_login, Toast.LENGTH_LONG, 
									Gravity.CENTER,
									0, 0);
						}else if (retCode == ReturnCode.object_not_exist){
							ActivityUtil
							.showToast(
									mContext,R.string.str_meet_finished_closed, Toast.LENGTH_LONG, 
									Gravity.CENTER,
									0, 0);
						}
						
						// getActivity() is called when the posted result runs, so the fragment
						// must still be attached at that moment.
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Adds the signed-in user's own corporate entry to the selection. It does nothing when no user
	 * sid is stored or no matching corporate contact exists. The duplicate check relies on
	 * SelectContact equality.
	 */
	private void addOwnPhone(ArrayList<SelectContact> selectFriendList){
		UserPreferences.load(mContext);
		String usersid = UserPreferences.getUserSid();
		if (TextUtils.isEmpty(usersid)){
			return;
		}
		CorpContact corp = new CorpContactDao(mContext).queryContactDetail(usersid);
		if (corp == null){
			return;
		}
		SelectContact contact = new SelectContact();
		contact.setName(corp.getName());
		contact.setCorpContactSid(usersid);
		contact.setUserType(corp.getType());
		contact.setNum(corp.getMobile());
		
		if (!selectFriendList.contains(contact)){
			selectFriendList.add(contact);
		}
	}
}
