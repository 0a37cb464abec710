/*
 * Stores one notice text and timestamp per conference, keyed by server id, in the conf_notice
 * table through the content resolver at TeleconfProviders.CONFNOTICE_CONTENT_URI. put is the
 * upsert entry point: it checks for an existing row with the server id and delegates to insert or
 * update, so in sequential use only put keeps a single row per conference. query_by_sid reads that
 * row back into a ConfNotice, or returns null.
 */
package com.telvatix.businesscall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvatix.entity.ConfNotice;

public class ConfNoticeDao {
	public static final String TABLE_NAME = "conf_notice";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_DATETIME = "datetime";

	private Context context = null;

	public ConfNoticeDao(Context context) {
		this.context = context;

	}

	public static String getCreateSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME + " ( ").append(
				COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ").append(
				COLUMN_SERVER_ID + " TEXT, ").append(COLUMN_CONTENT
				+ " TEXT, ").append(COLUMN_DATETIME + " LONG ").append(")");
		return sql.toString();
	}

	/**
	 * The server id and date are always written; the content is skipped when null or empty,
	 * leaving that column NULL.
	 */
	public Uri insert(ConfNotice item) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_SERVER_ID, item.getServer_id());
		cv.put(COLUMN_DATETIME, item.getDate());
		if (!TextUtils.isEmpty(item.getNotice())) {
			cv.put(COLUMN_CONTENT, item.getNotice());
		}
		Uri uri = context.getContentResolver().insert(
				TeleconfProviders.CONFNOTICE_CONTENT_URI, cv);
		return uri;
	}

	/**
	 * Rewrites the date of every row with the notice's server id; an empty notice keeps the stored
	 * content instead of clearing it. Returns the count of updated rows, widened to long.
	 */
	public long update(ConfNotice item) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_DATETIME, item.getDate());
		if (!TextUtils.isEmpty(item.getNotice())) {
			cv.put(COLUMN_CONTENT, item.getNotice());
		}
		String where = COLUMN_SERVER_ID + "=?";
		int sta = context.getContentResolver().update(
				TeleconfProviders.CONFNOTICE_CONTENT_URI, cv, where,
				new String[] { item.getServer_id() });
		return sta;
	}

	public void put(ConfNotice item) {
		String where = COLUMN_SERVER_ID + "=?";
		String[] whereArgs = new String[] { item.getServer_id() };
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.CONFNOTICE_CONTENT_URI, null, where,
				whereArgs, null);
		// moveToFirst is false only when no row has this server id, which is what selects insert
		// over update.
		if (!cursor.moveToFirst()) {
			insert(item);
		} else {
			update(item);
		}
		cursor.close();
	}

	public int deleteAll() {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CONFNOTICE_CONTENT_URI, null, null);
		return rtn;
	}

	public ConfNotice query_by_sid(String sid) {
		String where = COLUMN_SERVER_ID + "=?";
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.CONFNOTICE_CONTENT_URI, null, where,
				new String[] { sid }, null);
		ConfNotice notice = null;
		// Only the first matching row is read; with no match the method returns null rather than
		// an empty notice.
		if (cursor.moveToFirst()) {
			notice = new ConfNotice();
			notice.setServer_id(sid);
			notice.setNotice(cursor.getString(cursor
					.getColumnIndexOrThrow(COLUMN_CONTENT)));
			notice.setDate(cursor.getLong(cursor
					.getColumnIndexOrThrow(COLUMN_DATETIME)));
		}
		cursor.close();
		
		return notice;
	}
}
