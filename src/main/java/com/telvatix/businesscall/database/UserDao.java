/*
 * Maps User objects onto rows of the "user" table, reaching it only through the content resolver
 * at TeleconfProviders.CORP_CONT_USER_CONTENT_URI. getCreateSql supplies the schema whose column
 * names the other methods use as keys. put looks a row up by user_id and then picks insert or
 * update, so callers that want one row per user should go through put. deleteAll empties the
 * table.
 */
package com.telvatix.businesscall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telvatix.entity.User;

public class UserDao {

	public static final String TABLE_NAME = "user";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_PASSWD = "password";

	private Context context;

	public UserDao(Context context) {
		this.context = context;
	}

	/**
	 * Builds "CREATE TABLE user ( _id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT, name TEXT,
	 * mobile TEXT, password TEXT)". The column constants must stay in step with this string
	 * because insert, update and put refer to the columns by those names.
	 */
	public static String getCreateSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ").append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(COLUMN_USER_ID).append(" TEXT, ").append(COLUMN_NAME).append(" TEXT, ").append(COLUMN_MOBILE).append(" TEXT, ")
				.append(COLUMN_PASSWD).append(" TEXT)");
		return sql.toString();
	}

	/**
	 * Null or empty fields are left out of the values, so those columns are not written rather
	 * than stored as empty strings.
	 */
	public Uri insert(User user) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(user.getUser_id())) {
			cv.put(COLUMN_USER_ID, user.getUser_id());
		}
		if (!TextUtils.isEmpty(user.getUsername())) {
			cv.put(COLUMN_NAME, user.getUsername());
		}
		if (!TextUtils.isEmpty(user.getMobile())) {
			cv.put(COLUMN_MOBILE, user.getMobile());
		}
		if (!TextUtils.isEmpty(user.getPassword())) {
			cv.put(COLUMN_PASSWD, user.getPassword());
		}
		Uri inuri = context.getContentResolver().insert(
				TeleconfProviders.CORP_CONT_USER_CONTENT_URI, cv);
		return inuri;
	}

	/**
	 * Matches rows by user_id and returns the number of rows changed. Empty fields are skipped, so
	 * an empty name leaves the stored name as it was instead of clearing it, and user_id itself is
	 * never rewritten. String.valueOf turns a null user_id into the text "null".
	 */
	public long update(User user) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(user.getUsername())) {
			cv.put(COLUMN_NAME, user.getUsername());
		}
		if (!TextUtils.isEmpty(user.getMobile())) {
			cv.put(COLUMN_MOBILE, user.getMobile());
		}
		if (!TextUtils.isEmpty(user.getPassword())) {
			cv.put(COLUMN_PASSWD, user.getPassword());
		}
		int sta = context.getContentResolver().update(
				TeleconfProviders.CORP_CONT_USER_CONTENT_URI, cv,
				COLUMN_USER_ID + " = ?", new String[] { String.valueOf(user.getUser_id()) });
		return sta;
	}

	public void put(User user) {
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.CORP_CONT_USER_CONTENT_URI, null,
				COLUMN_USER_ID + " = ?", new String[] { String.valueOf(user.getUser_id()) },
				null);
		// An empty cursor means no row has this user_id, so a new row is inserted; otherwise the
		// matching rows are updated.
		if (!cursor.moveToFirst()) {
			insert(user);
		} else {
			update(user);
		}
		cursor.close();
	}

	/**
	 * Delete all record in user table
	 * 
	 * @return int
	 */
	public int deleteAll() {
		int n = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONT_USER_CONTENT_URI, null, null);
		Log.d("userDao", "Delete all user record.");
		return n;
	}

}
