/*
 * Lists the conference groups stored in the local content provider and offers actions on each one.
 * A CursorLoader fills the adapter. On the first load, an empty list or an old last-update time
 * starts a pull-to-refresh, and its listener fetches groups from the server with GetConfGroupTask.
 * Tapping a row opens an option dialog that reads that row's server id and name from the adapter's
 * cursor, then hands off to MainActivity or to a delete confirmation. The delete confirmation runs
 * DeleteConfGroupTask on a worker thread and posts the result back through the shared Handler.
 */
package com.telvatix.businesscall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.database.ConfGroupDao;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.DeleteConfGroupTask;
import com.telvatix.common.http.task.GetConfGroupTask;
import com.telvatix.ui.view.CSSListFragment;
import com.telvatix.ui.view.RefreshableView;
import com.telvatix.util.ActivityUtil;

import java.util.ArrayList;

public class ConferenceGroupFragment extends CSSListFragment implements View.OnClickListener,
	LoaderManager.LoaderCallbacks<Cursor> {

	private ConferenceGroupAdapter mAdapter;
	private Context mContext;
	private RefreshableView mRefreshableView;
	/**
	 * Bound to the thread that constructs the fragment; worker threads post their toasts, database
	 * work and error reports through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Limits the automatic refresh check in onLoadFinished to the first load result; later
	 * deliveries from the loader skip it.
	 */
	private boolean firstEnter = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conference_group, container, false);
		// The new-group button is in the host activity's layout, not in this fragment's view, so
		// it is looked up through getActivity().
		this.getActivity().findViewById(R.id.confgroup_new_btn)
				.setOnClickListener(this);	
		mRefreshableView = (RefreshableView)v.findViewById(R.id.listContainer);
		// refreshHandler does the server fetch whenever the view refreshes, whether the user pulls
		// or handleRefresh is called from code.
		mRefreshableView.setOnRefreshListener(refreshHandler, 0);
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mContext = getActivity();
		// The adapter starts without a cursor; onLoadFinished supplies one once the loader
		// delivers.
		mAdapter = new ConferenceGroupAdapter(mContext, null);
		setListAdapter(mAdapter);
		// Keeps the list hidden until the first cursor arrives in onLoadFinished.
		setListShown(false);
		// Loader 0 is the only loader here; its callbacks come back to onCreateLoader,
		// onLoadFinished and onLoaderReset below.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// closes the provider's selection parenthesis to append a GROUP BY clause
			String recordWhere = "1 = 1) GROUP BY (server_id";
			// Asks for _id, server_id and group_name sorted by group_name, so rows sharing a
			// server_id collapse into one through the grouped selection.
			return new CursorLoader(getActivity(),
					TeleconfProviders.CONFGROUP_CONTENT_URI,
					new String[] { "_id",
							"server_id",
							"group_name" },
					recordWhere, null,
					"group_name");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it, which leaves closing to the
		// loader that owns it.
		mAdapter.swapCursor(data);
		// Animates the reveal only when the fragment is resumed; otherwise the list appears at
		// once.
		if (isResumed())
			setListShown(true);
		else 
			setListShownNoAnimation(true);
		
		if(firstEnter){
			firstEnter = false;
			long lastupdatetime = mRefreshableView.getLastUpdateTime();
			long currenttime = System.currentTimeMillis();
			
			// Example: if the last update was 900000000 ms before now, the difference exceeds
			// 864000000 and a refresh runs even when rows exist. An empty adapter always
			// refreshes.
			if(mAdapter.getCount() <= 0 || currenttime-lastupdatetime>864000000){
				mRefreshableView.handleRefresh();
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position is the adapter row index; the dialog later moves the cursor to it when an
		// option is picked.
		showOperateDialog(position);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).changeTitle(R.string.str_conference_group);
	}
	
	/**
	 * Builds a five-option dialog for the row at pos. The picked index maps to: 0 starts a
	 * conference from the group's stored record, 1 opens editing with the server id, 2 shows the
	 * members, and 3 asks to delete. Index 4 (cancel) falls to default and only dismisses.
	 */
	private void showOperateDialog(final int pos){		
		final MainActivity fca = (MainActivity) this.getActivity();
		View view = fca.getLayoutInflater().inflate(R.layout.operate_dialog, null);
		final Dialog dialog = new Dialog(fca, R.style.Theme_CustomDialog1);
    	dialog.setContentView(view);
    	
    	ListView operateList = (ListView) view.findViewById(R.id.list_dialog_list);
    	ArrayList<String> optionArray = new ArrayList<String>();
    	Resources mRes = mContext.getResources();
		optionArray.add(mRes.getString(R.string.str_start_teleconference));
		optionArray.add(mRes.getString(R.string.str_edit_teleconference));
		optionArray.add(mRes.getString(R.string.str_menu_view_member));
		optionArray.add(mRes.getString(R.string.str_menu_delete_confgroup));	
		optionArray.add(mRes.getString(R.string.str_cancel));
		ArrayAdapter<String> opeAdapter = new ArrayAdapter<String>(mContext, R.layout.operation_option_item, R.id.opt_item_name, optionArray);
		operateList.setAdapter(opeAdapter);
		
		operateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			
				// The cursor is read at click time, so pos indexes whatever cursor the loader last
				// swapped in.
				Cursor c = mAdapter.getCursor();
				c.moveToPosition(pos);			
				final String groupname = c.getString(c.getColumnIndex("group_name"));
				final String groupid = c.getString(c.getColumnIndex("server_id"));
				switch(position){
					case 0:
						// Loads the local group record by its server id and passes it to
						// MainActivity to start the call.
						fca.reCallFromGroup(new ConfGroupDao(mContext).query_by_sid(groupid));
						break;
					case 1:
						((MainActivity) getActivity()).switch2TeleConfWithArg(groupid);
						break;
					case 2:
						fca.showMemberList(1, groupid);
						break;
					case 3:
						showDeleteDialog(groupid);
						break;
					default:
						break;
				}
				// Every choice, Cancel included, closes the dialog after its action has been
				// started.
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Rows are produced entirely in getView, which inflates and binds each row itself, so newView
	 * and bindView take no part in that path.
	 */
	public class ConferenceGroupAdapter extends CursorAdapter {

		private Context context;

		public ConferenceGroupAdapter(Context context, Cursor c) {
			super(context, c, false);
			this.context = context;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}
		
		/**
		 * Cached in the row's tag so that recycled rows skip the findViewById lookup.
		 */
		class ViewHolder {
			TextView nameText;
	
			public ViewHolder(View baseView) {
				nameText = (TextView) baseView.findViewById(R.id.conf_group_title);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder = null;

			// A null convertView means no recycled row is available, so a new one is inflated and
			// tagged with its holder.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				rowView = inflater.inflate(R.layout.conference_group_item, parent, false);
				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			Cursor cursor = getCursor();
			// The adapter's single cursor is shared by all rows, so it must be moved to this row
			// before group_name is read.
			cursor.moveToPosition(position);
			String confName = cursor.getString(cursor.getColumnIndex("group_name"));
			viewHolder.nameText.setText(confName);
			return rowView;
		}
	}
	
	/**
	 * Asks for confirmation, then deletes the group on the server from a background thread. The
	 * local row is removed by server id only when the server reports success.
	 */
	public void showDeleteDialog(final String groupid){
		View view = this.getActivity().getLayoutInflater().inflate(R.layout.delete_dialog, null);
		final Dialog dialog = new Dialog(this.getActivity(), R.style.Theme_CustomDialog1);
    	dialog.setContentView(view);
    	
		TextView titleView = (TextView)view.findViewById(R.id.delete_dialog_title);
		titleView.setText(R.string.str_delete);
		TextView msgView = (TextView)view.findViewById(R.id.delete_dialog_msg);
		msgView.setText(getString(R.string.str_confirm_deletegroup));
		
		View yesBtn = view.findViewById(R.id.delete_dialog_okbtn);
		yesBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog closes right away; the outcome appears later as a success toast or
				// through the error handler.
				dialog.dismiss();
				final Thread thread=new Thread(new Runnable() {
					@Override
					public void run() {
						DeleteConfGroupTask task = new DeleteConfGroupTask(mContext, groupid);
						final int retCode = task.execute();
						final String errorMsg = (String) task.getResult();						
						// The toast and the database delete run in this posted runnable, on the
						// handler's thread rather than the worker.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (retCode == ReturnCode.success) {
									Toast.makeText(mContext, "删除会议组成功!", Toast.LENGTH_SHORT).show();	
									new ConfGroupDao(mContext).deleteBySid(groupid);	
								} else {
									// On failure, the return code and the task's result text go to
									// the shared return-code handler.
									ActivityUtil.checkReturnCode(mContext, retCode, errorMsg);
								}								
							}
						});
					}	
				}); 
				thread.start();  
			}
		});
		View noBtn = view.findViewById(R.id.delete_dialog_cancelbtn);
		noBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		
    	dialog.show(); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confgroup_new_btn:				
			// Opens AddMemberActivity in create-group mode. Request code 1 is matched in
			// onActivityResult.
			Intent i = new Intent(mContext, AddMemberActivity.class);
			Bundle args = new Bundle();
			args.putString("fragment_label", "createGroup");
			i.putExtras(args);
			startActivityForResult(i, 1);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 1:
				// Only a RESULT_OK return from group creation triggers a server refresh, so the
				// new group shows up.
				if(resultCode==Activity.RESULT_OK){
					mRefreshableView.handleRefresh();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Fetches groups from the server, ends the refresh indicator with the success flag, and posts
	 * an error report to the handler's thread when the return code is not success.
	 */
	private RefreshableView.PullToRefreshListener refreshHandler = new RefreshableView.PullToRefreshListener(){
		@Override
		public void onRefresh() {
			final GetConfGroupTask task = new GetConfGroupTask(mContext);
			final int retCode = task.execute();
			mRefreshableView.finishRefreshing(retCode==ReturnCode.success);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (retCode != ReturnCode.success) {
						ActivityUtil.checkReturnCode(mContext, retCode, null);
					}	
				}
			});
		}
	};
	
}
