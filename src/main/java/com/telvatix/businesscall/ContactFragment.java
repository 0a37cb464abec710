/*
 * Shows a searchable contact list with a letter index bar and a floating letter overlay, and
 * starts a call when a row is tapped. Each search edit closes the current cursor, queries a new
 * one through ActivityUtil.getContactCursor and hands it to ContactAdapter. The adapter's
 * AlphabetIndexer maps index-bar touches and scroll positions to letter sections. The overlay view
 * is added to the activity's window in onCreateView and removed in onDestroy, and a shared Handler
 * hides it one second after the last touch or scroll. Tapping a row runs ContactCallTask on a
 * worker thread and posts the outcome back through the same Handler.
 */
package com.telvatix.businesscall;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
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
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.ContactCallTask;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.ConstDefine;

public class ContactFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView contactList;
	private LinearLayout linear_zimu;
	private TextView overlay;
	private EditText srchEdit;
	private ImageButton clearSrchBtn;
	private ContactAdapter contAdapter;
	private Context mContext;
	private Cursor mCursor;
	/**
	 * Created with the fragment, so runnables posted here run on the thread that built the
	 * fragment; both the overlay-hiding runnable and the call result go through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while the index bar is touched or the list is scrolling; onScroll updates the overlay
	 * only while it is set, and disapearRunnable clears it.
	 */
	private boolean visible = false;
	private ProgressDialog dialog;

	// search TextWatcher
	private TextWatcher srchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// do nothing

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// do nothing

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is shown only when the field has focus and holds text, matching the
			// focus listener below.
			if (srchEdit.isFocused()) {
				if (s.length() > 0) {
					clearSrchBtn.setVisibility(View.VISIBLE);
				} else {
					clearSrchBtn.setVisibility(View.GONE);
				}
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}

			// update result
			String filterStr = srchEdit.getText().toString();
			// The previous cursor is closed before the new query replaces it in mCursor, so each
			// edit leaves one cursor held here; changeCursor also re-points the adapter's indexer.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = ActivityUtil.getContactCursor(mContext, filterStr);
			contAdapter.changeCursor(mCursor);
		}
	};

	// OnFocusChangeListener for the search EditText
	private View.OnFocusChangeListener srchFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (srchEdit.getText().length() > 0) {
					clearSrchBtn.setVisibility(View.VISIBLE);
				} else {
					clearSrchBtn.setVisibility(View.GONE);
				}
			} else {
				clearSrchBtn.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Queries, the adapter and the call task all use this application context rather than the
		// activity.
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.telecontact, container, false);

		// search edit
		srchEdit = (EditText) v.findViewById(R.id.telconf_srch_edit);
		srchEdit.addTextChangedListener(srchWatcher);
		srchEdit.setOnFocusChangeListener(srchFocusChangeListener);

		// clear EditText
		clearSrchBtn = (ImageButton) v.findViewById(R.id.telconf_srch_clear);
		if (!TextUtils.isEmpty(srchEdit.getText()))
			clearSrchBtn.setVisibility(View.VISIBLE);
		else
			clearSrchBtn.setVisibility(View.GONE);
		clearSrchBtn.setOnClickListener(this);

		// contact listview
		contactList = (ListView) v.findViewById(R.id.telconf_cont_list);
		mCursor = ActivityUtil.getContactCursor(mContext, "");
		// The hint is filled with the row count minus one, so a cursor of 11 rows gives 10.
		srchEdit.setHint(String.format(getString(R.string.str_srch_cont_hint),
				mCursor.getCount() - 1));

		// contact cursor adapter
		contAdapter = new ContactAdapter(mContext, mCursor);
		contactList.setAdapter(contAdapter);
		contactList.setOnItemClickListener(this);
		

		// letter overlay
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		// The overlay is attached to the activity's window, not to this layout, as a
		// non-focusable, non-touchable view, so it floats above the list without taking input;
		// onDestroy must remove it.
		getActivity().getWindowManager().addView(
				overlay,
				new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
						LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
		
		

		// letter index bar
		linear_zimu = (LinearLayout) v.findViewById(R.id.telconf_zimu_list);
		linear_zimu.setOnTouchListener(zimuTouchListener);
		linear_zimu.setLongClickable(true);

		contactList.setOnScrollListener(scrollListener);
		return v;
	}

	private View.OnTouchListener zimuTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Setting visible lets onScroll refresh the overlay letter while the list jumps to the
			// touched section.
			if (!visible) {
				visible = true;
			}
			scrollToTouchedSection(event);
			// Returning true consumes every touch event, so dragging along the bar keeps scrolling
			// the list.
			return true;
		}
	};

	public void scrollToTouchedSection(MotionEvent event) {
		// The bar height is split into 27 equal bands, one per indexer section ('#' then A to Z).
		// Example: height 540 and y 100 give 27*100/540 = 5, section 5 = 'E'; touches above or
		// below the bar are clamped to 0 or 26.
		int section = (int) (27 * event.getY() / linear_zimu.getHeight());
		if (section < 0) {
			section = 0;
		} else if (section > 26) {
			section = 26;
		}
		// The indexer returns the first row whose sort key falls in that section, and that row is
		// placed at the top of the list.
		int pos = contAdapter.getPositionForSection(section);
		contactList.setSelectionFromTop(pos, 0);
		disapearOverTip();
	}

	private Runnable disapearRunnable = new Runnable() {

		@Override
		public void run() {
			overlay.setVisibility(View.INVISIBLE);
			visible = false;
		}

	};

	/**
	 * Each call shows the overlay and replaces any pending hide, so it disappears only 1000 ms
	 * after the last touch or scroll.
	 */
	private void disapearOverTip() {
		overlay.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(disapearRunnable);
		mHandler.postDelayed(disapearRunnable, 1000);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any non-idle scroll, by finger or fling, enables overlay updates.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				visible = true;
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (contAdapter != null && visible) {
				// The section of the first visible row selects the letter from the indexer's
				// 27-entry section array.
				String currLet = (String) contAdapter.getSections()[contAdapter
						.getSectionForPosition(firstVisibleItem)];
				overlay.setText(currLet);
				disapearOverTip();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		// Matches the addView in onCreateView; without it the overlay stays attached to the window
		// after the fragment is gone.
		getActivity().getWindowManager().removeView(overlay);
		// The watcher is removed before clearing the text so the clear does not run a new query
		// after the cursor has been closed.
		srchEdit.removeTextChangedListener(srchWatcher);
		srchEdit.getText().clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the field drops any filter, and the cursor is then replaced by a fresh
		// unfiltered query, so the list shows all current contacts each time the fragment resumes.
		srchEdit.getText().clear();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = ActivityUtil.getContactCursor(mContext, "");
		contAdapter.changeCursor(mCursor);
		
	}

	/**
	 * ListView item click listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Cursor cursor = (Cursor) contAdapter.getItem(pos);
		// Column 4 of the contact cursor holds the number, the same column shown in each row.
		String phone = cursor.getString(4);
		startCall(phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.telconf_srch_clear:
			// clear EditText
			srchEdit.setText(null);
			break;
		}
	}

	private void startCall(final String phone) {
		// clear text
		srchEdit.getText().clear();
		// The dialog is not cancelable, so it stays up until the posted result dismisses it.
		dialog = ProgressDialog.show(getActivity(), null, "正在发起呼叫请求，请稍等！",
				false, false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The call task runs off the main thread; its return code and result are handed
				// back through mHandler so the dialog and toast are handled on the handler's
				// thread.
				final ContactCallTask task = new ContactCallTask(mContext, phone);
				final int retCode = task.execute();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (retCode == ReturnCode.success) {
							ActivityUtil.showToast(mContext, "呼叫成功，准备接听电话",
									Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
						} else {
							// On failure the task's result is read as a message string and passed
							// with the code to checkReturnCode.
							String msg = (String) task.getResult();
							ActivityUtil.checkReturnCode(mContext, retCode, msg);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * CursorAdapter that also exposes AlphabetIndexer sections, so the fragment can map index-bar
	 * and scroll positions to letters.
	 */
	public class ContactAdapter extends CursorAdapter {

		private Context context;
		private AlphabetIndexer alphaIndexer;

		/**
		 * The indexer reads sort keys from column 3 and uses 27 sections, '#' followed by A to Z,
		 * matching the 27 bands in scrollToTouchedSection.
		 */
		public ContactAdapter(Context context, Cursor c) {
			super(context, c);
			this.context = context;
			// sort key column index 3
			alphaIndexer = new AlphabetIndexer(c, 3, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		
		
		@Override
		public void changeCursor(Cursor c) {
			super.changeCursor(c);
			// The indexer is pointed at the new cursor too, so section lookups follow the
			// replacement cursor.
			alphaIndexer.setCursor(c);
		}
		
		public int getPositionForSection(int secIndex) {
			return alphaIndexer.getPositionForSection(secIndex);
		}

		public int getSectionForPosition(int position) {
			return alphaIndexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			return alphaIndexer.getSections();
		}

		/**
		 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameText;
			ImageView flagImage;
			TextView numText;
			CheckBox checkbox;

			public ViewHolder(View baseView) {
				nameText = (TextView) baseView.findViewById(R.id.cont_item_name);
				flagImage = (ImageView) baseView.findViewById(R.id.cont_item_flag);
				numText = (TextView) baseView.findViewById(R.id.cont_item_num);
				checkbox = (CheckBox) baseView.findViewById(R.id.cont_item_check);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View rowView = convertView;
			// A new row is inflated only when no recycled view is given; otherwise its cached
			// holder is reused.
			if (rowView == null) {
				LayoutInflater lif = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = lif.inflate(R.layout.contact_item, parent, false);
				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			Cursor cursor = getCursor();
			// The shared cursor is moved to the requested row before reading columns 1 (name), 4
			// (number) and 6 (user type).
			cursor.moveToPosition(position);

			String displayname = cursor.getString(1);
			String num = cursor.getString(4);
			String userType = cursor.getString(6);
			viewHolder.nameText.setText(displayname);
			viewHolder.numText.setText(num);

			// flag image changed by user type
			if (userType.equals(ConstDefine.CORP_CONTACT_LOCAL)) {
				viewHolder.flagImage.setImageResource(R.drawable.contact_personal_flag);
			} else {
				viewHolder.flagImage.setImageResource(R.drawable.contact_corp_flag);
			}

			// The checkbox only shows the call button drawable.
			viewHolder.checkbox.setButtonDrawable(R.drawable.ic_call_btn);
			return rowView;
		}
	}
}
