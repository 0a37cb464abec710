/*
 * Lists contacts from a cursor with a check box per row and keeps the checked contacts in memory.
 * Each row becomes a SelectContact built from fixed cursor columns: 0 id, 1 display name, 2
 * namepy, 3 t9, 4 number, 5 corp contact sid, 6 user type. That object is compared against
 * checkedItems to toggle a row or to draw its check state. An AlphabetIndexer over column 3
 * answers section queries and is handed each new cursor through changeCursor. getView inflates and
 * binds rows itself.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.businesscall.R;
import com.telvatix.entity.SelectContact;
import com.telvatix.util.ConstDefine;

import java.util.ArrayList;

public class ContactAdapter extends CursorAdapter{
	private Context context;
	/**
	 * Holds the checked contacts. contains and remove go by SelectContact.equals, so a fresh
	 * object built from the same row matches a stored one only as far as equals compares field
	 * values.
	 */
	private ArrayList<SelectContact> checkedItems=new ArrayList<SelectContact>();
	private AlphabetIndexer alphaIndexer;
	
	public ContactAdapter(Context context,Cursor c) {
        super(context, c);
        this.context=context;
        // Indexes cursor column 3, the value also read as t9, into 27 sections with '#' first.
        // AlphabetIndexer assumes the rows are sorted by that column.
        this.alphaIndexer=new AlphabetIndexer(c, 3, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }
	
	@Override
	public void changeCursor(Cursor cursor) {
	    super.changeCursor(cursor);
	    // Keeps the indexer on the same cursor as the adapter; otherwise section lookups would
	    // read the old cursor.
	    this.alphaIndexer.setCursor(cursor);
	}
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {

	}
	
	/**
	 * Toggles the row at pos unless it equals special, and returns whether it toggled. With
	 * special null every call toggles. Clicking the row equal to special leaves the selection
	 * unchanged and returns false.
	 */
	public boolean changeItemCheckState(int pos,SelectContact special) {
		boolean updateFlag=false;
		Cursor cursor=getCursor();
		cursor.moveToPosition(pos);
		long contactId=cursor.getLong(0);
		String displayname=cursor.getString(1);
        String num=cursor.getString(4);
        String userType=cursor.getString(6);
        String corpContactSid=cursor.getString(5);
        String namepy=cursor.getString(2);
        String t9=cursor.getString(3);
        SelectContact selectContact=new SelectContact();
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
     * Same toggle as above without the special check: a checked row is removed and an unchecked
     * one is added.
     */
    public void changeItemCheckState(int pos) {
    	Cursor cursor=getCursor();
		cursor.moveToPosition(pos);
		long contactId=cursor.getLong(0);
		String displayname=cursor.getString(1);
        String num=cursor.getString(4);
        String userType=cursor.getString(6);
        String corpContactSid=cursor.getString(5);
        String namepy=cursor.getString(2);
        String t9=cursor.getString(3);
        
        SelectContact selectContact=new SelectContact();
	    selectContact.setContactId(contactId);
	    selectContact.setCorpContactSid(corpContactSid);
	    selectContact.setName(displayname);
	    selectContact.setNamepy(namepy);
	    selectContact.setT9(t9);
	    selectContact.setNum(num);
	    selectContact.setUserType(userType);
        
        if(checkedItems.contains(selectContact)){
        	checkedItems.remove(selectContact);
        }else{
        	checkedItems.add(selectContact);
        }
    }
    
    /**
     * Delegates to the indexer. Section 0 is '#' and 1 is 'A', so section 2 yields the first
     * position whose indexed value starts with 'B'.
     */
    public int getPositionForSection(int section){
    	return alphaIndexer.getPositionForSection(section);
    }
    
    public int getSectionForPosition(int position){
    	return alphaIndexer.getSectionForPosition(position);
    }
    
    public Object[] getSections(){
    	return alphaIndexer.getSections();
    }
	
	/**
	 * Replaces the selection with the given list's elements. A null list leaves the selection
	 * empty.
	 */
	public void setSelectContacts(ArrayList<SelectContact> selectContacts){
		this.checkedItems.clear();
		if(selectContacts!=null){
			this.checkedItems.addAll(selectContacts);
		}
	}
	
	/**
	 * Returns the adapter's own list, so changes the caller makes alter the selection directly.
	 */
	public ArrayList<SelectContact> getSelectedItems(){
		return checkedItems;
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		
		if(view == null){
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(R.layout.contact_item, parent, false);
	        holder=new ViewHolder(view);
	        view.setTag(holder);
    	}else{
    		holder=(ViewHolder) view.getTag();
    	}
		Cursor cursor=getCursor();
		cursor.moveToPosition(position);
		long contactId=cursor.getLong(0);
		String displayname=cursor.getString(1);
        String num=cursor.getString(4);
        String userType=cursor.getString(6);
        String corpContactSid=cursor.getString(5);
        String namepy=cursor.getString(2);
        String t9=cursor.getString(3);
		holder.nameText.setText(displayname);
		holder.numText.setText(num);
		
		// Only CORP_CONTACT_LOCAL gets the personal flag; any other user type shows the corp flag.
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
		// The check box is set both ways on every bind, because a recycled row keeps the state of
		// the row it last showed.
		if(checkedItems.contains(selectContact)){
			holder.checkbox.setChecked(true);
		}else{
			holder.checkbox.setChecked(false);
		}
		
		return view;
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
