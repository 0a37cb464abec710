/*
 * Lets the user pick contacts from a searchable list and send one text message to all of them. The
 * search box re-queries the contact cursor on every change, and an alphabet strip jumps the list
 * to a letter section while a floating overlay shows the current letter. Picks are kept in
 * contAdapter's selected list. That list feeds both the recent-calls list and the horizontal grid
 * of chosen members, which is resized after each change. Sending runs DoSendMsgTask, which posts
 * the numbers in the background and resets the screen on success.
 */
package com.telvatix.businesscall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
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
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.SendMsgTask;
import com.telvatix.entity.SelectContact;
import com.telvatix.util.ActivityUtil;

import java.util.ArrayList;

/**
 * 
 * 选择联系人并群发短信界面
 * 
 */
public class SendMsgFragment extends ListFragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	private Handler 			mHandler = new Handler();
	private ContactAdapter2 	contAdapter;
	private RecentAdapter 		recentAdapter;
	private SelectContactGridAdapter selectContAdapter;
	private LinearLayout linear_zimu;
	/**
	 * Keeps the selection across pause and resume, so an adapter rebuilt in onResume starts with
	 * the same picks.
	 */
	private ArrayList<SelectContact> selectItems;
	private Cursor 				mCursor;
	private EditText 			srchEdit,msg_edit;
	private ImageButton 		clearSrchBtn;
	private Context mContext;
	private Button	sendBtn;
	private TextView 			overlay;
	private TextView selcounttv;
	private HorizontalScrollView selectMembersScroll;
	private GridView selectMembersGrid;
	
	/**
	 * Set by a touch on the alphabet strip or by a non-idle scroll, and cleared when the overlay
	 * hides; onScroll updates the letter tip only while it is true.
	 */
	private boolean				visible 	= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity().getApplicationContext();
		
		selectItems = new ArrayList<SelectContact>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.compose_msg, container, false);
		
		sendBtn = (Button)v.findViewById(R.id.chatting_send_btn);
		sendBtn.setOnClickListener(this);
		
		selcounttv=(TextView)v.findViewById(R.id.selcounttv); 
		msg_edit = (EditText)v.findViewById(R.id.chatting_content_et);
		msg_edit.addTextChangedListener(contentWatcher);
		
		srchEdit = (EditText) v.findViewById(R.id.telsms_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);

		clearSrchBtn = (ImageButton) v.findViewById(R.id.telsms_srch_clear);
		if (!TextUtils.isEmpty(srchEdit.getText())) {
			clearSrchBtn.setVisibility(View.VISIBLE);
		} else {
			clearSrchBtn.setVisibility(View.GONE);
		}
		clearSrchBtn.setOnClickListener(this);
		
		selectMembersScroll = (HorizontalScrollView)v.findViewById(R.id.select_members_scroll);
		selectMembersGrid = (GridView)v.findViewById(R.id.select_members_grid);
		selectMembersGrid.setOnItemClickListener(this);
		
		// The overlay is added straight to the window manager as a non-focusable, non-touchable
		// window, so it floats over the list without taking input; onDestroy must remove it again.
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		WindowManager wm=getActivity().getWindowManager(); 
		LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
				LayoutParams.TYPE_APPLICATION, 
				LayoutParams.FLAG_NOT_FOCUSABLE 
				| LayoutParams.FLAG_NOT_TOUCHABLE, 
				PixelFormat.TRANSLUCENT); 
		wm.addView(overlay, lp);	
		
		linear_zimu = (LinearLayout)v.findViewById(R.id.telsms_zimu_list);
		linear_zimu.setOnTouchListener(zimuTouchListener);
		linear_zimu.setLongClickable(true);
		
		mCursor = ActivityUtil.getContactCursor(mContext,"");
		contAdapter = new ContactAdapter2(mContext, mCursor);
		contAdapter.setSelectContacts(selectItems);
		setListAdapter(contAdapter);
		// The hint shows the cursor row count minus one.
		srchEdit.setHint(String.format(
				this.getString(R.string.str_srch_cont_hint),
				mCursor.getCount() - 1));
		
		selectContAdapter = new SelectContactGridAdapter(mContext, contAdapter.getSelectedItems());
		selectMembersGrid.setAdapter(selectContAdapter);
		
		return v;
	}
	
	private TextWatcher contentWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The send button is enabled only while the message box holds at least one character.
			if(s.length()>0){
				sendBtn.setEnabled(true);
			}else{
				sendBtn.setEnabled(false);
			}
		}
	};

	private TextWatcher srchWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// The clear button is shown only while the search box has focus and text.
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
			// The old cursor is closed before a new filtered one replaces it in the adapter.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			
			mCursor = ActivityUtil.getContactCursor(mContext,filterStr);
			contAdapter.changeCursor(mCursor);
			// An empty filter turns the recent-calls entry back on, and any filter text hides it.
			if (TextUtils.isEmpty(filterStr)) {
				contAdapter.setShowRecent(true);
			} else {
				contAdapter.setShowRecent(false);
			}

			// Typing while the recent list is shown switches back to the contact list and restores
			// the alphabet strip and scroll listener.
			if (getListAdapter() != contAdapter) {
				setListAdapter(contAdapter);
				linear_zimu.setVisibility(View.VISIBLE);
				getListView().setOnScrollListener(scrollListener);
			}
		}
	};

	private View.OnFocusChangeListener srchFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && srchEdit.getText().length() > 0) {
				clearSrchBtn.setVisibility(View.VISIBLE);
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}
		}
	};


	private View.OnTouchListener zimuTouchListener =new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            if (!visible)
                visible = true;
            scrollToTouchedSection(event);
            return true;
        }      
    };
  
    public void scrollToTouchedSection(MotionEvent event) {
		// Maps the touch height to one of 27 sections, clamped to 0–26; e.g. with a 540 px strip,
		// y = 270 gives 27*270/540 = 13.5, so section 13, while y equal to the height gives 27,
		// clamped to 26.
		int section = (int)(27*event.getY()/linear_zimu.getHeight());
        if (section < 0) {
            section = 0;
        }else if(section > 26){
        	section = 26;
        }
        int position = contAdapter.getPositionForSection(section);
        getListView().setSelectionFromTop(position, 0);
        disapearOverTip();
    }
    
    private Runnable disapearRunnable = new Runnable() {
    	public void run() {
    		overlay.setVisibility(View.INVISIBLE);
    		visible = false;
    	}
    };
    /**
     * Each call shows the overlay and pushes its hiding back to 1000 ms after the latest call, so
     * steady scrolling keeps the letter visible.
     */
    private void disapearOverTip(){
    	  overlay.setVisibility(View.VISIBLE);
          mHandler.removeCallbacks(disapearRunnable);
          mHandler.postDelayed(disapearRunnable, 1000);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		// Removes the overlay window added in onCreateView.
		WindowManager wm=getActivity().getWindowManager(); 
		wm.removeView(overlay);
		if (recentAdapter != null) {
			recentAdapter.changeCursor(null);
		}
		// 销毁时,清空过滤条件
		this.srchEdit.removeTextChangedListener(srchWatcher);
		this.srchEdit.getText().clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getListView().setOnScrollListener(scrollListener);
		
		// A new cursor and adapters are built only when the cursor is missing or closed; they
		// reuse selectItems so earlier picks survive.
		if (mCursor == null || mCursor.isClosed()) {
			mCursor = ActivityUtil.getContactCursor(mContext,"");
			contAdapter = new ContactAdapter2(mContext, mCursor);
			contAdapter.setSelectContacts(selectItems);
			setListAdapter(contAdapter);
			srchEdit.setHint(String.format(
					this.getString(R.string.str_srch_cont_hint),
					mCursor.getCount() - 1));
			
			selectContAdapter = new SelectContactGridAdapter(mContext, contAdapter.getSelectedItems());
			selectMembersGrid.setAdapter(selectContAdapter);
		}
	}
	
	@Override
	public void onPause() {
		selectItems = contAdapter.getSelectedItems();
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping a member in the grid removes that contact from the selection, then both lists
		// are refreshed and the grid is resized.
		contAdapter.getSelectedItems().remove(selectContAdapter.getItem(position));
		contAdapter.notifyDataSetChanged();
		
		selectContAdapter.notifyDataSetChanged();
		mHandler.post(new ChangeGridWidthRunnalbe());

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (getListAdapter() == contAdapter) {
			// With the recent entry showing, row 0 opens the recent-calls list, which shares the
			// same selected list. The alphabet strip and letter scrolling are turned off there,
			// because that list has no letter sections.
			if (position == 0 && contAdapter.isShowRecent()) {
				if (recentAdapter == null) {
					Cursor c = ActivityUtil.getRecentCursor(mContext);
					recentAdapter = new RecentAdapter(
							mContext, c, contAdapter.getSelectedItems());
				}

				setListAdapter(recentAdapter);
				linear_zimu.setVisibility(View.GONE);
				getListView().setOnScrollListener(null);
				return;
			} else {
				// Toggles the contact. Clearing the search then runs srchWatcher, which re-queries
				// the full list.
				contAdapter.changeItemCheckState(position);
				
				// 选完后,清空过滤条件
				this.srchEdit.getText().clear();
			}

		} else if (getListAdapter() == recentAdapter) {
			// In the recent list, row 0 returns to the contact list; any other row toggles that
			// entry in the shared selection.
			if (position == 0) {
				setListAdapter(contAdapter);
				linear_zimu.setVisibility(View.VISIBLE);
				getListView().setOnScrollListener(scrollListener);
				return;
			} else {
				recentAdapter.changeItemCheckState(position, null);
			}
		}

		((CursorAdapter)getListAdapter()).notifyDataSetChanged();

		selectContAdapter.notifyDataSetChanged();
		mHandler.post(new ChangeGridWidthRunnalbe());
		
		super.onListItemClick(l, v, position, id);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.telsms_srch_clear:
			// 清空搜索
			srchEdit.setText(null);
			break;
		case R.id.chatting_send_btn:
			String content = msg_edit.getText().toString();
			// At least one contact must be picked; the button itself is only enabled when the
			// message box has text.
			if(contAdapter.getSelectedItems().size() < 1){
				Toast.makeText(mContext, R.string.str_select_telconf_member, Toast.LENGTH_SHORT).show();
				return;
			}
			sendMsgProcess(content);
			break;
		}
	}
	
	private void sendMsgProcess(String content){
		DoSendMsgTask task = new DoSendMsgTask();
		task.execute(content);
	}

	/**
	 * Converts dp to pixels for the screen density; e.g. 80 dp at density 1.5 gives 120 px.
	 */
	private int dpToPixels(Resources res, int dp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
	
	/**
	 * Sizes the member grid to one 80 dp column per picked contact so it scrolls sideways inside
	 * the HorizontalScrollView.
	 */
	private class ChangeGridWidthRunnalbe implements Runnable {

		@Override
		public void run() {
			// 修改Grid宽度
			int count = contAdapter.getSelectedItems().size();
			int itemWidth = dpToPixels(
					mContext.getResources(), 80);
			LinearLayout.LayoutParams lp;
			// E.g. 3 picks at density 2 give a 480 px wide grid of 154 px columns with 6 px gaps.
			// With no picks the grid is set to 0×0 and takes no space.
			if (count > 0) {
				lp = new LinearLayout.LayoutParams(count * itemWidth,
						LayoutParams.WRAP_CONTENT);
				lp.topMargin = 4;
				lp.bottomMargin = 4;
				lp.leftMargin = 4;
				lp.rightMargin = 4;
				// With more than 4 picks, a text label also shows the count.
				if(count > 4){
					selcounttv.setText(""+count+"人");
					selcounttv.setVisibility(View.VISIBLE);
				}else{
					selcounttv.setVisibility(View.GONE);
				}
			} else {
				lp = new LinearLayout.LayoutParams(0, 0);
			}
			selectMembersGrid.setLayoutParams(lp);
			selectMembersGrid.setColumnWidth(itemWidth - 6);
			selectMembersGrid.setHorizontalSpacing(6);
			selectMembersGrid.setStretchMode(GridView.NO_STRETCH);
			selectMembersGrid.setNumColumns(count);
			
			// Posted again so the scroll to the right end happens after the new layout width is
			// applied.
			mHandler.post(new Runnable() {
				public void run() {
					if (count > 3) { // 移动到最右端
						selectMembersScroll.fullScroll(View.FOCUS_RIGHT);						
					}
				}
			});				
		}	
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) {
                visible = true;
            }
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Only a touch or a user scroll sets visible, so the letter tip is updated only then;
			// the section of the first visible row picks the letter.
			if (contAdapter != null && visible) {
				String key = (String) contAdapter.getSections()[contAdapter
						.getSectionForPosition(firstVisibleItem)];
				
				overlay.setText(key);
				disapearOverTip();
			}
		}
	};

	class DoSendMsgTask extends AsyncTask<String, Void, Integer> {

		/**
		 * ProgressDialog.show displays the dialog as soon as the task object is built. The dialog
		 * can be cancelled, and its cancel listener then stops the task.
		 */
		private final ProgressDialog progressDialog = ProgressDialog.show(
				SendMsgFragment.this.getActivity(), null,
				getString(R.string.str_starting_sendmsg), false, true);
		private SendMsgTask task;
		public DoSendMsgTask() {
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							DoSendMsgTask.this.cancel(true);
						}
					});
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String content = params[0];
			ArrayList<String> mobiles = new ArrayList<String>();
			for (SelectContact c : contAdapter.getSelectedItems()) {
				// Separators are stripped, then a leading "+86" or a plain "+" is removed; e.g.
				// "+86 123-4567" becomes "1234567".
				String num = PhoneNumberUtils.stripSeparators(c.getNum());
				if(num!=null && num.startsWith("+86")){
					num = num.substring(3);
				}else if(num!=null && num.startsWith("+")){
					num = num.substring(1);
				}
				mobiles.add(num);
			}
			
			task = new SendMsgTask(mContext,content,mobiles);
			return task.execute();
		}

		@Override
		protected void onPostExecute(Integer retCode) {
			progressDialog.dismiss();

			// On success the search, message text and selection are cleared, the list and grid are
			// refreshed, and the grid is resized to empty.
			if (retCode == ReturnCode.success) {
				// 清空过滤字符串
				SendMsgFragment.this.srchEdit.getText().clear();
				// 清空编辑框内
				SendMsgFragment.this.msg_edit.setText("");
				// 清空所选项
				contAdapter.getSelectedItems().clear();
				// 刷新列表状态
				contAdapter.notifyDataSetChanged();
				// 刷新selectContAdapter显示
				selectContAdapter.notifyDataSetChanged();
				// 刷新Grid显示
				mHandler.post(new ChangeGridWidthRunnalbe());

				ActivityUtil.showToast(mContext, R.string.str_send_success,
						Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
			} else if (retCode == ReturnCode.network_error) {
				ActivityUtil.showToast(mContext, R.string.str_check_network_link,
						Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
			} else {
				// Other codes go to ActivityUtil.checkReturnCode, along with the task's result
				// read as a String.
				ActivityUtil.checkReturnCode(SendMsgFragment.this.getActivity(),retCode, (String)task.getResult());
			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls onCancelled instead of onPostExecute after cancel, so the dialog
			// must be dismissed here as well.
			progressDialog.dismiss();
			super.onCancelled();
		}
	}

}
