/*
 * Lists contacts from a cursor with check-box selection and an alphabet index, plus an optional
 * header row at position 0 that uses a second layout. getItemViewType and getViewTypeCount tell
 * the list there are two row types. getView marks each inflated view with its type via setId, so a
 * recycled view is reused only for a row of the same type. Selection state lives in checkedItems
 * and is matched by building a SelectContact from cursor columns 0 to 6. The indexer over column 3
 * follows the cursor through both changeCursor and swapCursor.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.businesscall.R;
import com.telvatix.entity.SelectContact;
import com.telvatix.util.ConstDefine;

import java.util.ArrayList;

public class ContactAdapter2 extends CursorAdapter {
	private Context context;
	private ArrayList<SelectContact> checkedItems = new ArrayList<SelectContact>();
	private AlphabetIndexer alphaIndexer;

	/**
	 * Row type ids. They double as the view ids set in getView, so a normal row's view id is 0 and
	 * the header's is 1.
	 */
	private static final int ITEM_VIEW_TYPE_NORMAL = 0;
	private static final int ITEM_VIEW_TYPE_RECENT = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	/**
	 * When true, position 0 is drawn as the header instead of a contact row.
	 */
	private boolean mShowRecent = true;

	public ContactAdapter2(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		this.alphaIndexer = new AlphabetIndexer(c, 3, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public int getItemViewType(int position) {
		// With mShowRecent true, position 0 maps to the header type and every other position to
		// normal. With it false, every position is normal.
		return mShowRecent && position == 0 ? ITEM_VIEW_TYPE_RECENT : ITEM_VIEW_TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed the highest type value, so it is 2 here, for the list to keep recycled views
		// per type.
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		alphaIndexer.setCursor(cursor);
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The indexer is pointed at the new cursor before the swap, as in changeCursor, so section
		// queries and rows read the same data.
		alphaIndexer.setCursor(newCursor);
		return super.swapCursor(newCursor);
	}

	/**
	 * Toggles the row at pos unless it equals special. Returns true only when checkedItems
	 * changed.
	 */
	public boolean changeItemCheckState(int pos, SelectContact special) {
		boolean updateFlag = false;
		Cursor cursor = getCursor();
		cursor.moveToPosition(pos);
		long contactId = cursor.getLong(0);
		String displayname = cursor.getString(1);
		String num = cursor.getString(4);
		String userType = cursor.getString(6);
		String corpContactSid = cursor.getString(5);
		String namepy = cursor.getString(2);
		String t9 = cursor.getString(3);
		SelectContact selectContact = new SelectContact();
		selectContact.setContactId(contactId);
		selectContact.setCorpContactSid(corpContactSid);
		selectContact.setName(displayname);
		selectContact.setNamepy(namepy);
		selectContact.setT9(t9);
		selectContact.setNum(num);
		selectContact.setUserType(userType);
		if (special == null || !special.equals(selectContact)) {
			if (checkedItems.contains(selectContact)) {
				checkedItems.remove(selectContact);
			} else {
				checkedItems.add(selectContact);
			}
			updateFlag = true;
		}
		return updateFlag;
	}

	/**
	 * Toggles the row at pos in checkedItems with no condition.
	 */
	public void changeItemCheckState(int pos) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(pos);
		long contactId = cursor.getLong(0);
		String displayname = cursor.getString(1);
		String num = cursor.getString(4);
		String userType = cursor.getString(6);
		String corpContactSid = cursor.getString(5);
		String namepy = cursor.getString(2);
		String t9 = cursor.getString(3);

		SelectContact selectContact = new SelectContact();
		selectContact.setContactId(contactId);
		selectContact.setCorpContactSid(corpContactSid);
		selectContact.setName(displayname);
		selectContact.setNamepy(namepy);
		selectContact.setT9(t9);
		selectContact.setNum(num);
		selectContact.setUserType(userType);

		if (checkedItems.contains(selectContact)) {
			checkedItems.remove(selectContact);
		} else {
			checkedItems.add(selectContact);
		}
	}

	public int getPositionForSection(int section) {
		return alphaIndexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return alphaIndexer.getSections();
	}

	/**
	 * Clears the selection, then copies in the given elements. A null list leaves nothing
	 * selected.
	 */
	public void setSelectContacts(ArrayList<SelectContact> selectContacts) {
		this.checkedItems.clear();
		if (selectContacts != null) {
			this.checkedItems.addAll(selectContacts);
		}
	}

	/**
	 * Hands out the live list, not a copy.
	 */
	public ArrayList<SelectContact> getSelectedItems() {
		return checkedItems;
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
		int viewType = getItemViewType(position);
		switch (viewType) {
		case ITEM_VIEW_TYPE_NORMAL:
			ViewHolder holder = null;
			// Reuses convertView only when its id marks it as a normal row. A header view, or no
			// view at all, leads to a fresh inflate with id 0 and a new ViewHolder.
			if (convertView != null && convertView.getId() == ITEM_VIEW_TYPE_NORMAL) {
				holder=(ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false);
				convertView.setId(ITEM_VIEW_TYPE_NORMAL);
				holder=new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			long contactId = cursor.getLong(0);
			String displayname = cursor.getString(1);
			String num = cursor.getString(4);
			String userType = cursor.getString(6);
			String corpContactSid = cursor.getString(5);
			String namepy = cursor.getString(2);
			String t9 = cursor.getString(3);
			holder.nameText.setText(displayname);
			holder.numText.setText(num);
			
			// CORP_CONTACT_LOCAL shows the personal flag; every other type shows the corp flag.
			if(userType.equals(ConstDefine.CORP_CONTACT_LOCAL)){
				holder.flagImage.setImageResource(R.drawable.contact_personal_flag);
			}else{
				holder.flagImage.setImageResource(R.drawable.contact_corp_flag);
			}
			
			SelectContact selectContact=new SelectContact();
			selectContact.setContactId(contactId);
			selectContact.setCorpContactSid(corpContactSid);
			selectContact.setName(displayname);
			selectContact.setNamepy(namepy);
			selectContact.setT9(t9);
			selectContact.setNum(num);
			selectContact.setUserType(userType);
			// Sets the check box both ways so a recycled row drops the state of the contact it
			// showed before.
			if(checkedItems.contains(selectContact)){
				holder.checkbox.setChecked(true);
			}else{
				holder.checkbox.setChecked(false);
			}
			
			break;
		case ITEM_VIEW_TYPE_RECENT:
			// A header view is inflated only when there is none or the recycled one is not a
			// header. Its text is set again on each call.
			if (convertView == null || convertView.getId() != ITEM_VIEW_TYPE_RECENT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.contact_item_recent, parent, false);
				convertView.setId(ITEM_VIEW_TYPE_RECENT);
			}
			TextView subHeader =  (TextView) convertView.findViewById(R.id.cont_item_name);
			subHeader.setText("最近联系人");
			break;
		default:
			// Not reached while getItemViewType returns only the two types handled above.
			throw new IllegalArgumentException();
		}
		return convertView;
	}
	
	
	public boolean isShowRecent() {
	    return mShowRecent;
	}

	/**
	 * Read by getItemViewType on every call, so rows bound after the change use the new choice.
	 */
	public void setShowRecent(boolean showRecent) {
	    mShowRecent = showRecent;
	}
	
	class ViewHolder{
    	TextView nameText;
    	ImageView flagImage;
    	TextView numText;
    	CheckBox checkbox;
    	
    	public ViewHolder(View baseView){
    		nameText=(TextView) baseView.findViewById(R.id.cont_item_name);
    		flagImage=(ImageView) baseView.findViewById(R.id.cont_item_flag);
    		numText=(TextView) baseView.findViewById(R.id.cont_item_num);
    		checkbox=(CheckBox) baseView.findViewById(R.id.cont_item_check);
    	}
    }
}
