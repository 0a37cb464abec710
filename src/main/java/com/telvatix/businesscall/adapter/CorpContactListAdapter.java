/*
 * Shows a mixed list of Department and CorpContact objects, choosing each row's layout by the
 * item's runtime type. Department rows show only the name. Contact rows load a photo through the
 * shared ListViewBitmapManager, color the name by admin type, and show the mobile number. They
 * also wire a call button that passes the number and the given Handler to
 * StaffCursorAdapter.postCallResult on a new thread. changeValue swaps in a new data list and asks
 * the list to redraw.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.businesscall.ListViewBitmapManager;
import com.telvatix.businesscall.R;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.Department;
import com.telvatix.util.ConstDefine;

import java.util.ArrayList;

public class CorpContactListAdapter extends BaseAdapter{
	/**
	 * Holds Department and CorpContact items in display order. The constructor and changeValue
	 * replace it with the caller's list without copying it.
	 */
	private ArrayList<Object> datas=new ArrayList<Object>();
	private Context context;
	private View.OnClickListener onClickListener;
	private ListViewBitmapManager netPhotoCacheManager;
	private Handler mHandler;
	
	public CorpContactListAdapter(Context context,ArrayList<Object> datas,View.OnClickListener onClickListener,
			ListViewBitmapManager netPhotoCacheManager,Handler mHandler){
		this.context=context;
		this.onClickListener=onClickListener;
		this.datas=datas;
		this.netPhotoCacheManager=netPhotoCacheManager;
		this.mHandler=mHandler;
	}
	
	/**
	 * notifyDataSetChanged makes the list query getCount and getView again against the new list.
	 */
	public void changeValue(ArrayList<Object> datas){
		this.datas=datas;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable across changeValue.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// A new row is inflated on every call and convertView is not reused, so each row always
		// gets the layout matching its item.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object o=datas.get(position);
		boolean isDepartment=isDepartment(o);
		if(isDepartment){
			final Department department=(Department) o;
			view=inflater.inflate(R.layout.department_item_layout, parent,false);
			TextView departName=(TextView) view.findViewById(R.id.depart_name);
			departName.setText(department.getName());
		}else{
			final CorpContact corpContact=(CorpContact) o;
			view=inflater.inflate(R.layout.corp_cont_item_layout, parent,false);
			ImageView photoImage=(ImageView) view.findViewById(R.id.corp_cont_item_photo);
			TextView nameText=(TextView) view.findViewById(R.id.corp_cont_item_name);
			ImageView snumSignImage=(ImageView) view.findViewById(R.id.corp_cont_item_snum_sign);
			TextView numText=(TextView) view.findViewById(R.id.corp_cont_item_number);
			ImageView callBtn=(ImageView) view.findViewById(R.id.corp_cont_item_call_btn);
			
			String photoUrl = corpContact.getPhotoUrl();
            netPhotoCacheManager.loadUserPhoto(photoUrl, "userPhoto", photoImage,
                    R.drawable.default_photo);
            
            String name=corpContact.getName();
            nameText.setText(name);
            
            // Admin contacts get a red name and a visible sign image; all others get a gray name
            // with the sign removed from the layout.
            boolean isAdmin = corpContact.getType().equals(ConstDefine.CORP_CONTACT_ADMIN);
            if(isAdmin){
            	nameText.setTextColor(context.getResources().getColor(R.color.word_red));
            	snumSignImage.setVisibility(View.VISIBLE);
            }else{
            	nameText.setTextColor(context.getResources().getColor(R.color.deep_gray));
            	snumSignImage.setVisibility(View.GONE);
            }
            
            String mobile=corpContact.getMobile();
            numText.setText(mobile);
            
            // A contact with no mobile number has its call button hidden and no listener attached.
            if(!TextUtils.isEmpty(mobile)){
            	callBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// postCallResult runs on a new thread for each tap, off the UI thread, and
						// the number is read from the contact at tap time.
						new Thread(new Runnable() {
							@Override
							public void run() {
								StaffCursorAdapter.postCallResult(context, corpContact.getMobile(), mHandler);
							}
						}).start();
					}
				});
            }else{
            	callBtn.setVisibility(View.GONE);
            }
		}
		// Tags the row with its data item, so code holding the view can read back the Department
		// or CorpContact.
		view.setTag(o);
		return view;
	}
	
	/**
	 * Returns true only for a Department. Anything else, including a CorpContact, yields false and
	 * is drawn as a contact.
	 */
	private boolean isDepartment(Object o){
		boolean isDepartment=false;
		if(o instanceof Department){
			isDepartment=true;
		}else if(o instanceof CorpContact){
			isDepartment=false;
		}
		return isDepartment;
	}
}
