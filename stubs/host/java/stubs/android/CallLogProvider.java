/*
 * Stand-in for the host phone's call-log provider (CallLog.Calls, authority "call_log"), which
 * nothing serves under Robolectric. It keeps its rows in an in-memory SQLite database and starts
 * empty: rows are made through insert, as the phone app adds a call.
 *
 * Served: calls and calls/# for query, insert (on calls), update and delete, with the columns
 * _id, number, name, type, date, duration and new. The sort order is passed through as given,
 * so ActivityUtil.getRecentCursor's "date DESC limit 80" works. Every change notifies
 * Calls.CONTENT_URI.
 */
package stubs.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import org.robolectric.Robolectric;

public class CallLogProvider extends ContentProvider {

	private static final int CALLS = 1, CALL_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
	}

	private static CallLogProvider installed;
	private SQLiteOpenHelper helper;

	/** Registers a fresh, empty provider (closing the one registered before) under the call-log authority. */
	public static CallLogProvider install() {
		if (installed != null)
			installed.shutdown();
		installed = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		return installed;
	}

	/**
	 * Adds one call. type is Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE; date is in
	 * milliseconds; name is the cached name and may be null.
	 */
	public static Uri add(ContentResolver cr, String number, String name, int type, long date) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.CACHED_NAME, name);
		v.put(Calls.TYPE, type);
		v.put(Calls.DATE, date);
		v.put(Calls.DURATION, 0);
		v.put(Calls.NEW, type == Calls.MISSED_TYPE ? 1 : 0);
		return cr.insert(Calls.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
						+ " name TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0, new INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query("calls", projection, where(uri, selection), selectionArgs,
				null, null, TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** Closes the database; install() does it for the previous test's provider. */
	@Override
	public void shutdown() {
		helper.close();
	}

	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == CALL_ID ? Calls.CONTENT_ITEM_TYPE : Calls.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("CallLogProvider stand-in cannot insert into " + uri);
		long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
		changed();
		return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update("calls", values, where(uri, selection), selectionArgs);
		if (n > 0)
			changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete("calls", where(uri, selection), selectionArgs);
		if (n > 0)
			changed();
		return n;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
	}

	/** The caller's selection, AND-ed with the row id for calls/#. */
	private static String where(Uri uri, String selection) {
		int match = MATCHER.match(uri);
		if (match == CALLS)
			return selection;
		if (match != CALL_ID)
			throw new IllegalArgumentException("CallLogProvider stand-in does not serve " + uri);
		String w = "_id = " + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? w : w + " AND (" + selection + ")";
	}
}
