/*
 * Shows conference records from a cursor as list rows, each with a title and a time carrying a
 * label prefix. getView inflates and binds each row itself, reading the cursor's groupname, desc
 * and datetime columns. setIsOrder picks which label prefix every row uses.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.telvatix.businesscall.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConferenceManageAdapter extends CursorAdapter{
	/**
	 * Chooses the time label prefix in getView: true uses str_order_time, false uses
	 * str_meet_start_time. A change shows only on rows bound after it.
	 */
	private boolean isOrder=true;
	private Context context;
	
	public ConferenceManageAdapter(Context context,Cursor c) {
        super(context, c);
        this.context=context;
    }
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {

	}
	
	public void setIsOrder(boolean isOrder){
		this.isOrder=isOrder;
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
	        view = inflater.inflate(R.layout.conference_record_item, parent, false);
	        holder=new ViewHolder(view);
	        view.setTag(holder);
    	}else{
    		holder=(ViewHolder) view.getTag();
    	}
    	
    	// The shared cursor is moved to this row before any column is read, so the reads below
    	// return this position's values.
    	Cursor cursor=getCursor();
		cursor.moveToPosition(position);
		String confName=cursor.getString(cursor.getColumnIndex("groupname"));
		String meetSubject=cursor.getString(cursor.getColumnIndex("desc"));
		// The title falls back to desc when groupname is null or empty. For example, an empty
		// groupname with desc "Weekly sync" shows "Weekly sync".
		if(!TextUtils.isEmpty(confName)){
			holder.nameText.setText(confName);
		}else{
			holder.nameText.setText(meetSubject);
		}
		// datetime is read as milliseconds since the epoch, the unit Date expects. It is formatted
		// in the device's default time zone.
		long ordertimestamp=cursor.getLong(cursor.getColumnIndex("datetime"));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    String time=sdf.format(new Date(ordertimestamp));
	    if(isOrder){
	    	holder.ordertimeText.setText(context.getResources().getString(R.string.str_order_time)+time);
	    }else{
	    	holder.ordertimeText.setText(context.getResources().getString(R.string.str_meet_start_time)+time);
	    }
        return view;
    }
    
    class ViewHolder{
    	TextView nameText;
    	TextView ordertimeText;
    	
    	public ViewHolder(View baseView){
    		nameText=(TextView) baseView.findViewById(R.id.conf_recitem_title);
    		ordertimeText=(TextView) baseView.findViewById(R.id.conf_recitem_subject);
    	}
    }
}
