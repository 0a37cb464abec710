/*
 * Lets the user pick conference participants from a searchable, letter-indexed contact list or a
 * recent-calls list, shows the picks in a horizontally scrolling grid, and submits them. The
 * "fragment_label" extra decides which stored members are preselected and what the finish button
 * does: start a call again, add members to the meeting named by "sid", or create a named
 * conference group. The signed-in user, when found among corporate contacts, is put into the
 * selection and cannot be removed through the grid. Network tasks run on plain threads and post
 * their results back through mHandler, which also schedules the index overlay's one-second hide
 * and the grid resizing.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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

import com.telvatix.businesscall.adapter.ContactAdapter2;
import com.telvatix.businesscall.adapter.RecentAdapter;
import com.telvatix.businesscall.adapter.SelectContactGridAdapter;
import com.telvatix.businesscall.database.ConfGroupDao;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.AddMemberTask;
import com.telvatix.common.http.task.CreateConfGroupTask;
import com.telvatix.common.http.task.TeleConferenceTask;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.UserPreferences;
import com.telvatix.util.ActivityUtil;

import java.util.ArrayList;

public class AddMemberActivity extends Activity implements OnClickListener, OnItemClickListener {

	private EditText srchEdit;
	private ImageButton clearSrchBtn;
	private ListView contactList;
	private ContactAdapter2 contAdapter;
	private SelectContactGridAdapter selectContAdapter;
	private TextView overlay;
	private Handler mHandler = new Handler();
	/**
	 * Set by a touch on the index bar or by a list scroll starting, and cleared by
	 * disapearRunnable; onScroll updates the overlay only while it is true.
	 */
	private boolean visible = false;
	private LinearLayout linear_zimu;
	private Cursor mCursor;
	private GridView selectMembersGrid;
	private HorizontalScrollView selectMembersScroll;
	private RecentAdapter recentAdapter;
	private TextView selcounttv;
	private ProgressDialog dialog;
	/**
	 * Label from the launching intent that chooses both the preselected members in onCreate and
	 * the action in onClick.
	 */
	private String lastFragment;
	private String sid;
	private ArrayList<SelectContact> selectItems;
	/**
	 * Entry for the signed-in user, or null when there is no stored user sid or no matching
	 * corporate contact.
	 */
	private SelectContact mSelfSC = null;

	private TextWatcher srchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		// Each edit closes the previous cursor and queries a new filtered one, so only one contact
		// cursor is open at a time.
		@Override
		public void afterTextChanged(Editable s) {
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
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = ActivityUtil.getContactCursor(getApplicationContext(), filterStr);
			contAdapter.changeCursor(mCursor);
			// The recent-calls entry is offered only while the filter is empty.
			if (TextUtils.isEmpty(filterStr)) {
				contAdapter.setShowRecent(true);
			} else {
				contAdapter.setShowRecent(false);
			}
			// Typing while the recent list is shown switches back to the contact adapter and
			// restores the index bar and scroll listener that were removed when the recent list
			// was opened.
			if (contactList.getAdapter() != contAdapter) {
				contactList.setAdapter(contAdapter);
				linear_zimu.setVisibility(View.VISIBLE);
				contactList.setOnScrollListener(scrollListener);
			}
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
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.addmember);
		
		findViewById(R.id.add_member_back).setOnClickListener(this);
		findViewById(R.id.add_member_finish).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		// Assumes the intent carries extras; "fragment_label" must be present, because it is
		// compared with equals below.
		lastFragment = extras.getString("fragment_label");
		sid = extras.getString("sid");

		selcounttv = (TextView) findViewById(R.id.selcounttv);
		
		srchEdit = (EditText) findViewById(R.id.add_member_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);
		clearSrchBtn = (ImageButton) findViewById(R.id.add_member_srch_clear);
		if (!TextUtils.isEmpty(srchEdit.getText())) {
			clearSrchBtn.setVisibility(View.VISIBLE);
		} else {
			clearSrchBtn.setVisibility(View.GONE);
		}
		clearSrchBtn.setOnClickListener(this);
		contactList = (ListView) findViewById(R.id.add_member_list);
		
		mCursor = ActivityUtil.getContactCursor(getApplicationContext(),"");
		// The hint is formatted with the unfiltered cursor's row count minus one.
		srchEdit.setHint(String.format(getString(R.string.str_srch_cont_hint), mCursor.getCount() - 1));
		contAdapter = new ContactAdapter2(getApplicationContext(), mCursor);
		ArrayList<SelectContact> members = null;
		// "group" loads members by conference-group sid, "createGroup" starts with no members
		// (null), and any other label treats sid as a meeting id.
		if(lastFragment.equals("group")) {
			ConfGroupDao confGroupDao = new ConfGroupDao(getApplicationContext());
			members = confGroupDao.query_by_sid(sid);
		} else if(lastFragment.equals("createGroup")) {
		} else {
			TeleGroupDao teleGroupDao = new TeleGroupDao(getApplicationContext());
			members = teleGroupDao.query_by_meetid(sid);
		}
		contAdapter.setSelectContacts(members);
		contactList.setAdapter(contAdapter);
		contactList.setOnItemClickListener(this);
		overlay = (TextView) getLayoutInflater().inflate(R.layout.overlay, null);
		// The overlay is not focusable or touchable, so touches pass through to the list. It is
		// added straight to the window manager and must be removed in onDestroy.
		WindowManager.LayoutParams wLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		getWindowManager().addView(overlay, wLayoutParams);
		
		linear_zimu = (LinearLayout) findViewById(R.id.add_member_zimu_list);
		linear_zimu.setOnTouchListener(zimuTouchListener);
		linear_zimu.setLongClickable(true);
		contactList.setOnScrollListener(scrollListener);
		selectMembersScroll = (HorizontalScrollView) findViewById(R.id.add_member_sel_members_scroll);
		selectMembersGrid = (GridView) findViewById(R.id.add_member_sel_members_grid);
		UserPreferences.load(this);
		String uid = UserPreferences.getUserSid();
		if (!TextUtils.isEmpty(uid)) {
			CorpContactDao dao = new CorpContactDao(this);
			CorpContact selfContact = dao.queryContactDetail(uid);
			if (selfContact != null) {
				mSelfSC = new SelectContact();
				mSelfSC.setName(selfContact.getName());
				mSelfSC.setCorpContactSid(uid);
				mSelfSC.setUserType(selfContact.getType());
				mSelfSC.setNum(selfContact.getMobile());
			}
		}
	
	
		// The signed-in user is added to the selected list before the grid adapter is built on
		// that list, so the user shows up in the grid from the start.
		selectItems = contAdapter.getSelectedItems();
		addOwnPhone(selectItems);
		// Posted rather than run directly, so the grid width is set in a later message of the main
		// loop.
		mHandler.post(new ChangeGridWidthRunnalbe());
		selectContAdapter = new SelectContactGridAdapter(getApplicationContext(), selectItems);
		selectMembersGrid.setAdapter(selectContAdapter);
		selectMembersGrid.setOnItemClickListener(this);
	}

	private void addOwnPhone(ArrayList<SelectContact> selectItems) {
			if (mSelfSC != null && !selectItems.contains(mSelfSC)) {
				selectItems.add(mSelfSC);
			}
	}

	/**
	 * Maps the touch height onto 27 sections. For example, with a 540 px bar, y = 100 gives 100 *
	 * 27 / 540 = 5. Touches above the bar clamp to 0 and touches below it clamp to 26.
	 */
	public void scrollToTouchedSection(MotionEvent event) {
        int index = (int) (event.getY() * 27.0F / linear_zimu.getHeight());  
      
        if(index < 0){  
            index = 0;  
        }else if(index > 26){  
            index = 26;  
        }  
       
        int pos = contAdapter.getPositionForSection(index);
        contactList.setSelectionFromTop(pos, 0);
        
        disapearOverTip();
    }
	
	private OnTouchListener zimuTouchListener = new View.OnTouchListener() {  
	  
        // Returning true consumes the whole gesture, so move events keep jumping the list as the
        // finger slides along the bar.
        public boolean onTouch(View v, MotionEvent event) {  
           if(visible == false){
        	   visible = true;
           }
           scrollToTouchedSection(event);
           return true;  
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
			if (contAdapter != null && visible ) {
				// The overlay text is the section label of the first visible row.
				String label = (String)
						contAdapter.getSections()[contAdapter.getSectionForPosition(firstVisibleItem)];
				overlay.setText(label);
				disapearOverTip();
			}
		}
	};
	
	/**
	 * Removing the pending runnable before posting again means the overlay hides one second after
	 * the last touch or scroll, not after the first.
	 */
	private void disapearOverTip() {
		overlay.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(disapearRunnable);
		mHandler.postDelayed(disapearRunnable, 1000);
	}
	
	private Runnable disapearRunnable = new Runnable() {
  	  	public void run() {
  	  		overlay.setVisibility(View.INVISIBLE);
  	  		visible = false;
  	  	}
  	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		// Matches the addView in onCreate; the overlay lives in the window manager, not in the
		// activity's layout.
		getWindowManager().removeView(overlay);
		if (recentAdapter != null) {
			// CursorAdapter.changeCursor(null) closes the recent cursor the adapter held.
			recentAdapter.changeCursor(null);
		}
		// Without the watcher, clearing opens no new cursor after the last one was closed.
		srchEdit.removeTextChangedListener(srchWatcher);
		srchEdit.getText().clear();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == contactList) {
			if (contactList.getAdapter() == contAdapter) {
				// Row 0 of the contact list acts as the recent-calls entry while the filter is
				// empty. The recent adapter is created on first use and reused afterwards, and it
				// shares the contact adapter's selected items.
				if (pos == 0 && contAdapter.isShowRecent()) {
					if (recentAdapter == null) {
						Cursor cursor = ActivityUtil.getRecentCursor(this);
						recentAdapter = new RecentAdapter(this, cursor, contAdapter.getSelectedItems());
					}
					contactList.setAdapter(recentAdapter);
					linear_zimu.setVisibility(View.GONE);
					contactList.setOnScrollListener(null);
					return;
				} else {
					// A false result means the selection did not change, so nothing is refreshed.
					// Passing mSelfSC lets the adapter treat the signed-in user specially.
					if (!contAdapter.changeItemCheckState(pos,mSelfSC )) {
						return;
					}
					// Clearing the filter fires srchWatcher, which reloads the full contact list
					// after each pick.
					srchEdit.getText().clear();
				}
			} else if (contactList.getAdapter() == recentAdapter) {
				// In the recent list, row 0 returns to the contact list and reattaches the index
				// bar and scroll listener.
				if (pos == 0) {
					contactList.setAdapter(contAdapter);
					linear_zimu.setVisibility(View.VISIBLE);
					contactList.setOnScrollListener(scrollListener);
					return;
				} else {
					if (!recentAdapter.changeItemCheckState(pos,mSelfSC )) {
						return;
					}
				}
			}
		} else if (parent == selectMembersGrid) {
			SelectContact sc = (SelectContact) selectContAdapter.getItem(pos);
			// The signed-in user's grid entry is ignored, so it can never be deselected here.
			if (mSelfSC != null && mSelfSC.equals(sc)) {
				return;
			}
			selectItems.remove(sc); 
		} 
		((CursorAdapter) contactList.getAdapter()).notifyDataSetChanged();
		selectContAdapter.notifyDataSetChanged();
		mHandler.post(new ChangeGridWidthRunnalbe());
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.add_member_back:
			finish();
			break;
		case R.id.add_member_finish:
			final ArrayList<SelectContact> selectMembers = contAdapter.getSelectedItems();
			// With the signed-in user added in onCreate, the selection is normally not empty; this
			// check covers the case where no self contact was found.
			if (selectMembers.size() < 1) {
				ActivityUtil.showToast(getApplicationContext(), R.string.str_select_telconf_member,
						Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
				return;
			}

			// Labels other than these four do nothing after the empty check.
			if(lastFragment.equals("history") || lastFragment.equals("group")) {
				reCallFromGroup(selectMembers);
			} else if(lastFragment.equals("order")) {
				addMembers(selectMembers);
			} else if(lastFragment.equals("createGroup")) {
				final EditText contentedt = new EditText(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("创建会议组").setMessage("请输入会议组名").setIcon(android.R.drawable.ic_dialog_info).setView(contentedt);
				
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								final String content = contentedt.getText().toString();
								// The group is created on a background thread; the result is
								// handled on the main thread through mHandler. Success sets
								// RESULT_OK and finishes, a token error uses the task's result as
								// the message, and every code is passed to checkReturnCode.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										
										final CreateConfGroupTask task = new CreateConfGroupTask(AddMemberActivity.this, content, contAdapter.getSelectedItems());
										final int ret = task.execute();
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												String _msg = null;
												if (ret == ReturnCode.success) {
													_msg = "创建会议组成功";
													setResult(RESULT_OK);
													finish();
												} else if (ret == ReturnCode.token_error) {
													_msg = (String)task.getResult();
												}
												ActivityUtil.checkReturnCode(AddMemberActivity.this, ret, _msg);
											}
										});
									
									}
								}).start();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}

			break;
			
		case R.id.add_member_srch_clear:
			srchEdit.setText(null);
			break;	
		default:
			break;
		}
	}

	private void reCallFromGroup(final ArrayList<SelectContact> contactItems) {
		// The progress dialog cannot be cancelled and stays until the task's result is posted
		// back.
		dialog = ProgressDialog.show(this, null, getString(R.string.str_starting_conference), false, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TeleConferenceTask task =
						new TeleConferenceTask(getApplicationContext(), contactItems);
				final int retCode = task.execute();

				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialog.dismiss();
						// Only success finishes the activity. A server error shows a failure toast
						// and keeps the screen open; other codes go to checkReturnCode with the
						// task's result as the message.
						if (retCode == ReturnCode.success) {
							ActivityUtil.showToast(getApplicationContext(),
									R.string.str_telconf_success, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
							finish();
						} else if (retCode == ReturnCode.server_inner_error) {
							ActivityUtil.showToast(getApplicationContext(),
									R.string.str_telconf_fail, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else {
							String msg = (String)task.getResult();
							ActivityUtil.checkReturnCode(AddMemberActivity.this, retCode, msg);
						}
					}
				});
			}
		}).start();
	}
	
	private void addMembers(final ArrayList<SelectContact> selectMembers) {
		// The filter is cleared before the request, which makes srchWatcher reload the full
		// contact list.
		srchEdit.getText().clear();
		dialog = ProgressDialog.show(this, null, getString(R.string.str_submit_request));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final AddMemberTask task =
						new AddMemberTask(getApplicationContext(), sid, selectMembers);
				final int retCode = task.execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The check on dialog guards the dismiss in case the progress dialog is no
						// longer showing when the result arrives.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (retCode == ReturnCode.success) {
							// On success, the new members are also stored locally under the
							// meeting sid.
							TeleGroupDao teleGroupDao = new TeleGroupDao(getApplicationContext());
							teleGroupDao.insert(sid, selectMembers);
							ActivityUtil.showToast(getApplicationContext(),R.string.str_invite_contact_success,Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.server_inner_error) {
							ActivityUtil.showToast(getApplicationContext(),  R.string.str_invite_contact_fail,Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if (retCode == ReturnCode.not_login) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_not_login, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else if(retCode == ReturnCode.object_not_exist) {
							ActivityUtil.showToast(getApplicationContext(), R.string.str_meet_finished_closed,Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
						} else {
							String msg = (String)task.getResult();
							ActivityUtil.checkReturnCode(AddMemberActivity.this, retCode, msg);
						}
						// Unlike reCallFromGroup, this finishes the activity whatever the return
						// code was.
						finish();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Converts dp to pixels. 80 at density 2.0 gives 160 px.
	 */
	private int dpToPixels(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
	
	/**
	 * Sizes the selected-members grid to exactly one column per selected contact so that it
	 * scrolls horizontally inside selectMembersScroll.
	 */
	private class ChangeGridWidthRunnalbe implements Runnable {
		
		public ChangeGridWidthRunnalbe() {
		}

		@Override
		public void run() {
			LayoutParams params = null;
			// The count is read from the contact adapter's selected items at run time, not when
			// the runnable is posted.
			final int count = contAdapter.getSelectedItems().size();
			int itemWidth = dpToPixels(getResources(), 80);
			if (count > 0) {
				// Each member takes 80 dp. At density 2.0 that is 160 px, so three members give a
				// 480 px wide grid.
				int width = (itemWidth * count);
				params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				params.topMargin = 4;
				params.bottomMargin = 4;
				params.leftMargin = 4;
				params.rightMargin = 4;
				// The count label appears only above four members, for example "5人".
				if(count>4) {
					selcounttv.setText(count+"人");
					selcounttv.setVisibility(View.VISIBLE);
				}
				else {

					selcounttv.setVisibility(View.GONE);
				}
			} else {
				// With nothing selected, the grid collapses to zero size.
				params = new LinearLayout.LayoutParams(0, 0);
			}
			selectMembersGrid.setLayoutParams(params);
			
			/*被选的联系人用户名固定大小，自适应滚动*/
			selectMembersGrid.setColumnWidth(itemWidth-6);
			selectMembersGrid.setHorizontalSpacing(6);
			/* 被选的联系人用户名固定大小，自适应滚动end */
			
			selectMembersGrid.setStretchMode(GridView.NO_STRETCH);
			selectMembersGrid.setNumColumns(count);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Posted again so the scroll to the right end happens after the new width has
					// been set; with three or fewer members no scroll is done.
					if (count > 3) {
						selectMembersScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				}
			});
			
		}
		
	}

}
