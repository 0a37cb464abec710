/*
 * Shows each selected contact's name on a button in a grid, reading position, count and names
 * directly from the list given to the constructor, so the list's current contents show the next
 * time the grid asks for its views.
 */
package com.telvatix.businesscall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.telvatix.businesscall.R;
import com.telvatix.entity.SelectContact;

import java.util.ArrayList;

public class SelectContactGridAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<SelectContact> selectItems;
	
	public SelectContactGridAdapter(Context context, ArrayList<SelectContact> selectItems) {
		this.context = context;
		this.selectItems = selectItems;
	}
	
	@Override
	public int getCount() {
		return selectItems.size();
	}

	@Override
	public Object getItem(int position) {
		return selectItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no stable ids, so the position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call, without a parent, and convertView is never reused.
		View v = vi.inflate(R.layout.select_member_item, null);
	
		Button bt = (Button) v.findViewById(R.id.sel_item_name_btn);
		bt.setText(selectItems.get(position).getName());
		
		return v;
	}
}
