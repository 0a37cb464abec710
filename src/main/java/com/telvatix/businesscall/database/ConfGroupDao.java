/*
 * Keeps conference group membership in the conf_group table, one row per member, with the group's
 * server id and name repeated on every row. All reads and writes go through the content resolver
 * at TeleconfProviders.CONFGROUP_CONTENT_URI rather than a database handle, so the context given
 * to the constructor must stay usable, and getCreateSql supplies the matching schema. Rows are
 * written one at a time with insert, removed per group or all at once, and read back per group as
 * a list of SelectContact.
 */
package com.telvatix.businesscall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvatix.entity.ConfGroup;
import com.telvatix.entity.SelectContact;

import java.util.ArrayList;

public class ConfGroupDao {
	public static final String COLUMN_ID ="_id";
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_GROUPNAME = "group_name";
	public static final String COLUMN_MEMBERSID = "member_id";
	public static final String COLUMN_MEMBERNAME = "member_name";
	public static final String COLUMN_MEMBERPHONE = "member_phone";
	
	public static final String TABLE_NAME = "conf_group";
	private Context context= null;
	public ConfGroupDao(Context c){
		this.context = c;
	}
	public static String getCreateSql(){
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME + " ( ").
			append(COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ").
			append(COLUMN_SERVER_ID + " TEXT, ").
			append(COLUMN_GROUPNAME+" TEXT, ").
			append(COLUMN_MEMBERSID + " TEXT, ").
			append(COLUMN_MEMBERNAME + " TEXT, ").
			append(COLUMN_MEMBERPHONE + " TEXT ").	
			append(")");
		return sql.toString();
	}
	/**
	 * Null or empty fields are left out of the values, so those columns stay NULL in the new row;
	 * the returned Uri is whatever the provider hands back for the insert.
	 */
	public Uri insert(ConfGroup conf) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(conf.getName())) {
			cv.put(COLUMN_GROUPNAME, conf.getName());
		}
		if (!TextUtils.isEmpty(conf.getServer_id())) {
			cv.put(COLUMN_SERVER_ID, conf.getServer_id());
		}
		if (!TextUtils.isEmpty(conf.getMember_id())) {
			cv.put(COLUMN_MEMBERSID, conf.getMember_id());
		}
		if (!TextUtils.isEmpty(conf.getMember_name())) {
			cv.put(COLUMN_MEMBERNAME, conf.getMember_name());
		}
		if (!TextUtils.isEmpty(conf.getMember_phone())) {
			cv.put(COLUMN_MEMBERPHONE, conf.getMember_phone());
		}
		Uri uri = context.getContentResolver()
				.insert(TeleconfProviders.CONFGROUP_CONTENT_URI, cv);
		return uri;
	}
	/**
	 * Removes every member row of one group, matched exactly on server id, and returns the number
	 * of rows deleted.
	 */
	public int deleteBySid(String sid) {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CONFGROUP_CONTENT_URI, COLUMN_SERVER_ID+"=?",
				new String[] { sid });
		return rtn;
	}
	public int deleteAll() {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CONFGROUP_CONTENT_URI, null, null);
		return rtn;
	}
	public ArrayList<SelectContact> query_by_sid(String sid){
		String where = COLUMN_SERVER_ID + "=?";
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.CONFGROUP_CONTENT_URI, null, where, new String[]{sid}, null);
		
		ArrayList<SelectContact> list = new ArrayList<SelectContact>();
		// Walks the whole cursor from the first row; for an empty result isAfterLast is true at
		// once and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SelectContact sc = SelectContact.createSelectContact();
			sc.setCorpContactSid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MEMBERSID)));
			sc.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MEMBERNAME)));
			sc.setNum(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MEMBERPHONE)));
			sc.setUserType("group");
			// contains compares with SelectContact.equals, so two rows that produce equal contacts
			// add only one entry, and the first one read is the one kept.
			if(!list.contains(sc)){
				list.add(sc);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
