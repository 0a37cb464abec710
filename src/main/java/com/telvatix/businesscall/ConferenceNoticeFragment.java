/*
 * Binds the stored conference notices to a list through a CursorLoader on the notices content URI,
 * and fills that table from the server through the RefreshableView's pull listener. The loader's
 * first result decides whether to refresh at once. The worker-thread listener repeats requests
 * until the server reports no more, then tells the view how it ended and posts any error back to
 * the UI thread through the fragment's Handler. A tap reads the server id from the adapter's
 * cursor and opens the detail page.
 */
package com.telvatix.businesscall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatix.businesscall.database.ConfNoticeDao;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.GetConfNoticeTask;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.ui.view.RefreshableView;
import com.telvatix.util.ActivityUtil;
import com.telvatix.util.DateUtil;

/**
 * 会议通知：conf_notice中的通知，新的在前，点击打开NoticeDetailActivity。
 * Pulling down fetches new notices with GetConfNoticeTask from the stored notice cursor, page
 * after page while the server has more; the list follows the table. On first show it fetches by
 * itself when the list is empty or the last fetch is over an hour old. The refresh id 1 makes
 * the last fetch time the default-preferences "updated_at1", the same time the push worker keeps
 * for its own notice fetch, so each sees the other's.
 */
public class ConferenceNoticeFragment extends Fragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Changing this id would make the view store its last fetch time under another key, apart from
	 * the one the push worker reads.
	 */
	private static final int REFRESH_ID = 1;
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long REFRESH_INTERVAL = 60 * 60 * 1000;

	private Context mContext;
	private NoticeAdapter mAdapter;
	private RefreshableView mRefreshableView;
	/**
	 * Bound to the looper of the thread that creates the fragment; onRefresh posts to it so the
	 * activity is touched off the worker thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Makes the auto-refresh check in onLoadFinished run once per fragment instance, not again
	 * when the table changes and the loader delivers anew.
	 */
	private boolean firstEnter = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conf_notice_list, container, false);
		mRefreshableView = (RefreshableView) v.findViewById(R.id.conf_notice_refresh);
		mRefreshableView.setOnRefreshListener(refreshHandler, REFRESH_ID);
		ListView noticeList = (ListView) v.findViewById(R.id.conf_notice_list);
		noticeList.setEmptyView(v.findViewById(R.id.conf_notice_empty));
		noticeList.setOnItemClickListener(this);
		// The application context outlives the activity, so the worker thread can keep using it
		// after the fragment has gone.
		mContext = getActivity().getApplicationContext();
		mAdapter = new NoticeAdapter(getActivity());
		noticeList.setAdapter(mAdapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with this fragment as callbacks; if a loader with that id already runs, the
		// manager reuses it and does not create another.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).changeTitle(R.string.str_conference_notice);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection holds the columns that bindView and onItemClick read, plus the row id,
		// sorted by datetime descending.
		return new CursorLoader(getActivity(), TeleconfProviders.CONFNOTICE_CONTENT_URI,
				new String[] { ConfNoticeDao.COLUMN_ID, ConfNoticeDao.COLUMN_SERVER_ID,
						ConfNoticeDao.COLUMN_CONTENT, ConfNoticeDao.COLUMN_DATETIME },
				null, null, ConfNoticeDao.COLUMN_DATETIME + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns it and closes it.
		mAdapter.swapCursor(data);
		if (firstEnter) {
			firstEnter = false;
			long lastUpdateTime = mRefreshableView.getLastUpdateTime();
			// For example, with the last fetch 5,400,000 ms ago the gap exceeds 3,600,000 and a
			// refresh starts; at 1,800,000 ms none starts unless the list is empty.
			if (mAdapter.getCount() <= 0 || System.currentTimeMillis() - lastUpdateTime > REFRESH_INTERVAL) {
				mRefreshableView.handleRefresh();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = mAdapter.getCursor();
		// A null cursor, or a position the cursor cannot reach, leaves the tap without effect.
		if (c == null || !c.moveToPosition(position)) {
			return;
		}
		Intent intent = new Intent(getActivity(), NoticeDetailActivity.class);
		// The detail page looks the notice up by this server id, not by the local row id.
		intent.putExtra("id", c.getString(c.getColumnIndex(ConfNoticeDao.COLUMN_SERVER_ID)));
		startActivity(intent);
	}

	/**
	 * Runs on the refresh worker thread.
	 */
	private RefreshableView.PullToRefreshListener refreshHandler = new RefreshableView.PullToRefreshListener() {
		@Override
		public void onRefresh() {
			int retCode;
			boolean hasMore;
			do {
				// Reloaded at the start of each round, so each request sends the notice cursor as
				// stored at that moment, not a value read before the loop.
				TeleconferencePreferences.load(mContext);
				GetConfNoticeTask task = new GetConfNoticeTask(mContext, TeleconferencePreferences.getNoticeCursor());
				retCode = task.execute();
				// The loop continues only while the request succeeds and its result is exactly
				// Boolean.TRUE. A failure, a null or any other result ends it, and retCode then
				// holds the last round's code.
				hasMore = retCode == ReturnCode.success && Boolean.TRUE.equals(task.getResult());
			} while (hasMore);
			// Called on the worker thread; the success reported is that of the last round.
			mRefreshableView.finishRefreshing(retCode == ReturnCode.success);

			// Copied into a final local so the anonymous Runnable can read it.
			final int code = retCode;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// getActivity() returns null once the fragment is detached, so an error that
					// arrives after the user left is dropped.
					if (code != ReturnCode.success && getActivity() != null) {
						ActivityUtil.checkReturnCode(getActivity(), code, null);
					}
				}
			});
		}
	};

	/**
	 * Static, so it holds no reference to the fragment; it gets rows only through swapCursor.
	 */
	private static class NoticeAdapter extends CursorAdapter {

		public NoticeAdapter(Context context) {
			// Starts with no cursor and autoRequery false, so it registers no content observer of
			// its own, and the loader reloads on table changes.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.conf_notice_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView contentText = (TextView) view.findViewById(R.id.conf_notice_item_content);
			TextView timeText = (TextView) view.findViewById(R.id.conf_notice_item_time);
			contentText.setText(cursor.getString(cursor.getColumnIndex(ConfNoticeDao.COLUMN_CONTENT)));
			// The datetime column is read as a long and turned into display text by DateUtil.
			timeText.setText(DateUtil.getDateStr(cursor.getLong(cursor.getColumnIndex(ConfNoticeDao.COLUMN_DATETIME))));
		}
	}
}
