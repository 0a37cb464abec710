/*
 * Shows the user's booked meetings in a list and opens an action dialog for each one. On create it
 * first refreshes meeting state and type through TeleGroupDao, then queries the group content
 * provider for booked rows and binds the cursor to a ConferenceManageAdapter in order mode. A row
 * click opens a dialog of actions. The chosen action reads that row's meetid and group name from
 * the adapter's cursor and hands them to MainActivity or AddMemberActivity. The cursor lives from
 * onCreate to onDestroy.
 */
package com.telvatix.businesscall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvatix.businesscall.adapter.ConferenceManageAdapter;
import com.telvatix.businesscall.database.TeleGroupDao;
import com.telvatix.businesscall.database.TeleconfProviders;

import java.util.ArrayList;

public class OrderConferenceFragment extends ListFragment{
	private ConferenceManageAdapter mAdapter;
	private Cursor orderCursor;
	private Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.conference_manage, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		//更新会议状态和类型
		TeleGroupDao dao = new TeleGroupDao(mContext);
		// Both updates run before the query so the cursor reflects current meeting state and type.
		dao.update_meetingState();
		dao.update_meetingType();
		// The unbalanced parentheses only form valid SQL when the selection is wrapped in
		// parentheses by the query. The result then keeps rows with meetType 1 and meet_state 0
		// and groups them by meetid, so each meeting gives one row.
		String orderWhere = "meetType=1 AND meet_state=0) GROUP BY (meetid";
		//初始化预约会议数据
		orderCursor = mContext.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, 
				null, orderWhere, null, "groupname DESC");
		//适配器
		mAdapter = new ConferenceManageAdapter(mContext,orderCursor);
		mAdapter.setIsOrder(true);
		setListAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor opened in onCreate, so the adapter must not be read after this point.
		orderCursor.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getActivity()).changeTitle(R.string.str_order_conference);
	}

	/**
	 * 会议子项点击事件，弹出操作对话框
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position is also the cursor row, so it is passed on to pick the meeting later.
		showOperateDialog(position);
	}
	/**
	 * 操作对话框
	 * @param pos
	 */
	private void showOperateDialog(final int pos){
		final MainActivity fca = (MainActivity)getActivity();
		View view = fca.getLayoutInflater().inflate(R.layout.operate_dialog, null);
		final Dialog dialog = new Dialog(fca, R.style.Theme_CustomDialog1);
		dialog.setContentView(view);
		ListView operateList = (ListView)view.findViewById(R.id.list_dialog_list);
		ArrayList<String> optionArray = new ArrayList<String>();
		Resources mRes = mContext.getResources();
		// The order of these five entries fixes the dialog positions 0 to 4 that the switch below
		// maps to actions. Position 4 (cancel) has no case and only dismisses the dialog.
		optionArray.add(mRes.getString(R.string.str_menu_cancel_conference));
		optionArray.add(mRes.getString(R.string.str_menu_view_member));
		optionArray.add(mRes.getString(R.string.str_menu_add_member));
		optionArray.add(mRes.getString(R.string.str_menu_rename_confsub));
		optionArray.add(mRes.getString(R.string.str_cancel));
		ArrayAdapter<String> opeAdapter = new ArrayAdapter<String>(mContext, 
						R.layout.operation_option_item, R.id.opt_item_name, optionArray);
		operateList.setAdapter(opeAdapter);
		operateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = mAdapter.getCursor();
				// The cursor must be moved to the clicked row before the two reads below, or they
				// would return another meeting's values.
				c.moveToPosition(pos);
				String grpName = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("groupname"));
				String meetid = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("meetid"));
				switch(position){
				case 0:  //取消会议
					fca.cancelConference(meetid);
					break;
				case 1:  //查看成员
					fca.showMemberList(0, meetid);
					break;
				case 2:  //添加成员
					Intent i = new Intent(mContext,AddMemberActivity.class);
					Bundle bundle = new Bundle();
					// AddMemberActivity receives the meetid under "sid", with "order" as the
					// source label.
					bundle.putString("fragment_label", "order");
					bundle.putString("sid", meetid);
					i.putExtras(bundle);
					startActivity(i);
					break;
				case 3:  //重命名
					fca.showEditDialog(grpName, meetid);
					break;
				}
				// Runs for every option, including the cancel entry.
				dialog.dismiss();
			}
			
		});
		dialog.show();
	}

	
}
