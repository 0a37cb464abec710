/*
 * Lists past conferences from the content provider, one row per meeting, and offers a six-entry
 * action menu for a tapped row. onCreate first refreshes meeting state and type through
 * TeleGroupDao, then queries and binds the cursor to the adapter, and onDestroy closes that
 * cursor. The host must be MainActivity, which the fragment casts to for the title and for the
 * member, rename and delete actions.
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

public class HistoryConferenceFragment extends ListFragment {

	private Context mContext;
	private ConferenceManageAdapter mAdapter;
	
	private Cursor recordCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		TeleGroupDao dao = new TeleGroupDao(mContext);
		dao.update_meetingState();
		dao.update_meetingType();
		
		if (recordCursor == null|| recordCursor.isClosed()) {			
			// closes the provider's opening parenthesis to group rows by meeting
			String recordWhere = TeleGroupDao.COLUMN_MEETTYPE
					+"=0) GROUP BY ("+TeleGroupDao.COLUMN_MEETID;
			recordCursor = mContext.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, null, recordWhere, null, 
					"groupname");
		}
		
		mAdapter = new ConferenceManageAdapter(mContext,recordCursor);
		mAdapter.setIsOrder(false);
		setListAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.conference_manage, container, false);
		
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showOperateDialog(position);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter still holds this cursor, so the list must not be read after this point.
		recordCursor.close();
	}

	@Override
	public void onResume() {
		
		super.onResume();

		((MainActivity)getActivity()).changeTitle(R.string.str_history_conference);
	}
	
	/**
	 * pos is the index of the tapped row, captured so the menu handler reads that row whichever
	 * option is chosen later.
	 */
	private void showOperateDialog(final int pos) {

		final MainActivity activity = (MainActivity) getActivity();
		View dialogView = activity.getLayoutInflater().inflate(
				R.layout.operate_dialog, null);
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog1);

		dialog.setContentView(dialogView);

		ListView operateList = (ListView) dialogView
				.findViewById(R.id.list_dialog_list);
		// The switch below relies on the order of this list, so adding or reordering entries means
		// changing the case numbers to match.
		ArrayList<String> optionArray = new ArrayList<String>();
		Resources mRes = mContext.getResources();
		optionArray.add(mRes.getString(R.string.str_menu_view_report));
		optionArray.add(mRes.getString(R.string.str_menu_restart_conference));
		optionArray.add(mRes.getString(R.string.str_menu_view_member));
		optionArray.add(mRes.getString(R.string.str_menu_rename_confsub));
		optionArray.add(mRes.getString(R.string.str_menu_delete_conf));
		optionArray.add(mRes.getString(R.string.str_cancel));

		ArrayAdapter<String> opeAdapter = new ArrayAdapter<String>(mContext,
				R.layout.operation_option_item, R.id.opt_item_name, optionArray);
		operateList.setAdapter(opeAdapter);

		operateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Cursor cursor = mAdapter.getCursor();
						// The cursor is moved and read for every choice, cancel included.
						// groupname and meetid come from the tapped row.
						cursor.moveToPosition(pos);
						String grpName = mAdapter.getCursor().getString(
								mAdapter.getCursor().getColumnIndex(
										"groupname"));
						String meetid = mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("meetid"));
						
						switch (position) {
						case 0:
							startActivity(new Intent(mContext,
									ConfrenceReportActivity.class).putExtra(
									"ecpId", meetid));
							break;
						case 1:
							//restart
							Intent intent = new Intent(mContext,AddMemberActivity.class);
							Bundle b = new Bundle();
							// AddMemberActivity receives "history" as the fragment label and the
							// meeting id as "sid".
							b.putString("fragment_label", "history");
							b.putString("sid", meetid);
							intent.putExtras(b);
							startActivity(intent);
							break;
						case 2:
							activity.showMemberList(0, meetid);
							break;
						case 3:
							activity.showEditDialog(grpName,meetid);
							break;
						case 4:
							activity.showDeleteDialog(meetid);
							break;
						case 5:
							dialog.dismiss();
							break;
						}
						// This runs after every case, so the dialog closes whichever entry was
						// chosen.
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
