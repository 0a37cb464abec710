package com.telvatix.businesscall;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader of a Cursor that the subclass builds in buildCursor, on a worker thread. Unlike the
 * support CursorLoader it is not tied to one ContentProvider query, so a cursor merged from
 * several databases can be loaded. Each new cursor closes the one before it.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor lastCursor;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/**
	 * 在后台线程中生成Cursor
	 */
	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			// Fills the cursor window here, off the UI thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}
}
