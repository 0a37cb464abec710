/*
 * Feeds a ListView one row per SelectContact, showing its name and number. Rows are inflated once
 * and then recycled, and each row's tag holds its ViewHolder so the two TextViews are looked up
 * only when the row is inflated.
 */
package com.telvatix.businesscall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvatix.entity.SelectContact;

import java.util.ArrayList;

/**
 * 查看会议成员对话框中的成员列表：每行一个姓名和号码。A null list shows no rows.
 */
public class ConfMemberAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SelectContact> items;

	public ConfMemberAdapter(Context context, ArrayList<SelectContact> items) {
		this.context = context;
		// Swapping null for an empty list lets getCount, getItem and getView run without null
		// checks.
		this.items = (items != null) ? items : new ArrayList<SelectContact>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names the same member only while the list is
		// unchanged.
		return position;
	}

	class ViewHolder {
		TextView nameText;
		TextView numText;

		public ViewHolder(View baseView) {
			nameText = (TextView) baseView.findViewById(R.id.conf_member_name);
			numText = (TextView) baseView.findViewById(R.id.conf_member_num);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false applies the item layout's params without
			// adding the row to the list here.
			rowView = inflater.inflate(R.layout.conf_member_item, parent, false);
			viewHolder = new ViewHolder(rowView);
			rowView.setTag(viewHolder);
		} else {
			// A recycled row was inflated in the branch above, so its tag is the holder set there.
			viewHolder = (ViewHolder) rowView.getTag();
		}
		SelectContact member = items.get(position);
		viewHolder.nameText.setText(member.getName());
		viewHolder.numText.setText(member.getNum());
		return rowView;
	}
}
