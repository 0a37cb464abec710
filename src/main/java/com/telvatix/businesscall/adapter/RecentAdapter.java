/*
 * Lists recent calls and phone meetings from a cursor, below a fixed first row, and tracks which
 * people the user has picked. Row 0 is always the contact row, and every other row takes the call
 * or meeting layout from cursor column 4. The checkedItems list passed to the constructor is the
 * same object getSelectedItems returns, and changeItemCheckState and setSelectContacts change it
 * in place. Meeting rows keep their own checked flags by position in meetingcheck, while call rows
 * work out their checkbox from checkedItems. getView builds every row itself, so the CursorAdapter
 * newView/bindView path is not used.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.businesscall.R;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.entity.SelectContact;
import com.telvatix.util.DateUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class RecentAdapter extends CursorAdapter {

	private static final int ITEM_VIEW_TYPE_CONTACT = 0;
	private static final int ITEM_VIEW_TYPE_CALL = 1;
	private static final int ITEM_VIEW_TYPE_MEETING = 2;
	/**
	 * Must stay equal to the number of distinct values getItemViewType can return, so the list
	 * keeps a separate recycle pool for each layout.
	 */
	private static final int ITEM_VIEW_TYPE_COUNT = 3;
	private Context context;
	private ArrayList<SelectContact> checkedItems;
	/**
	 * Checked flags for meeting rows, keyed by list position rather than by meeting id; a position
	 * never set reads as false.
	 */
	private SparseBooleanArray meetingcheck = new SparseBooleanArray();

	public RecentAdapter(Context context, Cursor c,
			ArrayList<SelectContact> checkedItems) {
		super(context, c);
		this.context = context;
		this.checkedItems = checkedItems;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 never touches the cursor. For other rows, column 4 values 1 and 2 both give
		// the call layout and 0 gives the meeting layout, so a row whose type is 2 is drawn as a
		// call; any other value throws.
		if (position > 0) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			int type = cursor.getInt(4);
			switch (type) {
			case 2:
			case 1:
				return ITEM_VIEW_TYPE_CALL;
			case 0:
				return ITEM_VIEW_TYPE_MEETING;
			default:
				throw new RuntimeException("type error");
			}
		} else {
			return ITEM_VIEW_TYPE_CONTACT;
		}
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	/**
	 * Toggles the checked state of the recent call or meeting at pos.
	 * 
	 * @return false when the item is the special contact
	 */
	public boolean changeItemCheckState(int pos, SelectContact special) {
		boolean updateFlag = true;
		Cursor cursor = getCursor();
		cursor.moveToPosition(pos);
		int type = cursor.getInt(4);
		// A meeting row toggles all of its members at once; they are looked up by the meeting id
		// in column 5, and special is taken out first so a meeting toggle never adds or removes
		// it.
		if (type == 0) {
			String meetid = cursor.getString(5);
			ArrayList<SelectContact> list = new TeleGroupDao(context)
					.query_by_meetid(meetid);
			if (special != null)
				list.remove(special);
			if (meetingcheck.get(pos)) {
				meetingcheck.put(pos, false);
				checkedItems.removeAll(list);
			} else {
				meetingcheck.put(pos, true);
				checkedItems.addAll(list);
				// Copying through a LinkedHashSet drops duplicates, by SelectContact equality, and
				// keeps first-seen order. addAll on the cleared list returns false only when the
				// set is empty, so the method returns false only when nothing at all is selected
				// afterwards.
				LinkedHashSet<SelectContact> hs = new LinkedHashSet<SelectContact>(
						checkedItems);
				checkedItems.clear();
				updateFlag = checkedItems.addAll(hs);
			}
		} else {
			// Builds the contact the same way getView does, with the number standing in for an
			// empty name, so contains and remove match the item a row shows.
			SelectContact item = new SelectContact();
			String displayname = cursor.getString(0);
			String num = cursor.getString(1);
			if (TextUtils.isEmpty(displayname)) {
				displayname = num;
			}
			item.setName(displayname);
			item.setNum(num);
			// The special contact is left untouched, and false tells the caller nothing changed.
			if (special != null && special.equals(item)) {
				updateFlag = false;
			} else if (checkedItems.contains(item)) {
				checkedItems.remove(item);
			} else {
				checkedItems.add(item);
			}
		}
		return updateFlag;
	}

	/**
	 * Refills the existing list instead of replacing it, so the caller's reference stays valid;
	 * null just clears it.
	 */
	public void setSelectContacts(ArrayList<SelectContact> items) {
		checkedItems.clear();
		if (items != null) {
			checkedItems.addAll(items);
		}
	}

	public ArrayList<SelectContact> getSelectedItems() {
		return checkedItems;
	}

	/**
	 * Never called, because getView below builds and binds every row without going through
	 * CursorAdapter.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		View v;

		switch (type) {
		case ITEM_VIEW_TYPE_CONTACT:
			// The view id records which layout a recycled view holds: 0 for the contact row, 1 for
			// the others. A convertView with a different id is not reused, and a fresh layout is
			// inflated.
			if (convertView == null || convertView.getId() != 0) {
				v = LayoutInflater.from(context).inflate(
						R.layout.contact_item_recent, parent, false);
				v.setId(0);
			} else {
				v = convertView;
			}
			TextView returnText = (TextView) v
					.findViewById(R.id.cont_item_name);
			returnText.setText("返回通讯录");
			break;
		case ITEM_VIEW_TYPE_CALL:
			CallViewHolder viewHolder;
			if (convertView == null || convertView.getId() != 1) {
				v = LayoutInflater.from(context).inflate(
						R.layout.recentcall_item, parent, false);
				v.setId(1);
				viewHolder = new CallViewHolder(v);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (CallViewHolder) v.getTag();
			}
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			// Cursor columns: 0 name, 1 number, 2 call type, 3 date.
			String name = cursor.getString(0);
			String num = cursor.getString(1);
			int callType = cursor.getInt(2);
			long date = cursor.getLong(3);
			String num_date;
			// With no name, the number takes the name's place and the second line shows only the
			// date; otherwise it shows the number, three spaces and the date.
			if (TextUtils.isEmpty(name)) {
				name = num;
				num_date = DateUtil.getDateStr(date);
			} else {
				num_date = num + "   " + DateUtil.getDateStr(date);
			}
			viewHolder.nameText.setText(name);
			viewHolder.num_date.setText(num_date);
			// The call type in column 2 picks the icon through the drawable's level.
			viewHolder.callType.setImageLevel(callType);
			SelectContact item = new SelectContact();
			item.setName(name);
			item.setNum(num);
			// The checkbox is recomputed on every bind, because a recycled view still carries the
			// last row's state.
			if (checkedItems.contains(item)) {
				viewHolder.checkbox.setChecked(true);
			} else {
				viewHolder.checkbox.setChecked(false);
			}

			break;
		case ITEM_VIEW_TYPE_MEETING:
			MeetingViewHolder meetingHolder;
			if (convertView == null || convertView.getId() != 1) {
				v = LayoutInflater.from(context).inflate(
						R.layout.recentmeeting_item, parent, false);
				v.setId(1);
				meetingHolder = new MeetingViewHolder(v);
				v.setTag(meetingHolder);
			} else {
				v = convertView;
				meetingHolder = (MeetingViewHolder) v.getTag();
			}
			Cursor meetingCursor = getCursor();
			meetingCursor.moveToPosition(position);
			String meetingName = meetingCursor.getString(0);
			long meetingDate = meetingCursor.getLong(3);

			meetingHolder.nameText.setText(meetingName);
			// The SPANNABLE buffer type is what makes the cast on the next line valid; the colour
			// span then covers the first four characters of the label.
			meetingHolder.timeText.setText("电话会议   " + DateUtil.getDateStr(meetingDate),
					TextView.BufferType.SPANNABLE);
			Spannable wordtoSpan = (Spannable) meetingHolder.timeText.getText();
			wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources()
					.getColor(R.color.holo_yan_dark)), 0, 4,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (meetingcheck.get(position)) {
				meetingHolder.checkbox.setChecked(true);
			} else {
				meetingHolder.checkbox.setChecked(false);
			}

			break;
		default:
			throw new IllegalArgumentException();
		}

		return v;
	}

	/**
	 * Caches the child views of a call row, so findViewById runs only when the row is inflated.
	 */
	class CallViewHolder {
		TextView nameText;
		ImageView callType;
		TextView num_date;
		CheckBox checkbox;

		public CallViewHolder(View baseView) {
			nameText = (TextView) baseView.findViewById(R.id.cont_item_name);
			callType = (ImageView) baseView.findViewById(R.id.call_type);
			num_date = (TextView) baseView.findViewById(R.id.num_date);
			checkbox = (CheckBox) baseView.findViewById(R.id.cont_item_check);
		}
	}

	/**
	 * Caches the child views of a meeting row, looked up once when the row is inflated.
	 */
	class MeetingViewHolder {
		TextView nameText;
		TextView timeText;
		CheckBox checkbox;

		public MeetingViewHolder(View baseView) {
			nameText = (TextView) baseView.findViewById(R.id.meeting_name);
			timeText = (TextView) baseView.findViewById(R.id.meeting_time);
			checkbox = (CheckBox) baseView.findViewById(R.id.cont_item_check);
		}
	}
}
