/*
 * Stores phone numbers of corporate contacts in corp_cont_phones, one row per contact id and
 * number type, through the content resolver at TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI.
 * putPhone is the upsert path that keeps that pairing, choosing insert or update after a query on
 * contact id and type. Reads go two ways: getContactPhones gathers a contact's numbers keyed by
 * type, and getSid maps a number back to the owning contact id.
 */
package com.telvatix.businesscall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class CorpContactPhonesDao {
	/* ------- corp_contact_phone的field ------- */
	public static final String TABLE_NAME = "corp_cont_phones";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CONTACT_ID = "contact_id"; // corp_contact.server_id的外键
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_NUMBER_TYPE= "num_type";
	
	/**
	 * These values are stored in num_type; a row written without a type gets the column default 0,
	 * which matches none of them.
	 */
	public static final int NUM_TYPE_MOBILE = 1;
	public static final int NUM_TYPE_WORK = 2;
	public static final int NUM_TYPE_HOME = 3;
	public static final int NUM_TYPE_SHORT = 4;
	
	private Context context;
	
	public CorpContactPhonesDao(Context context) {
		this.context = context;
	}
	public static String getCreateSql(){
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ")
			.append(TABLE_NAME + " ( ")
			.append(COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append(COLUMN_CONTACT_ID + " TEXT NOT NULL, ")
			.append(COLUMN_NUMBER_TYPE + " INTEGER DEFAULT 0, ")
			.append(COLUMN_NUMBER + " TEXT ")
			.append(")");
			
		return sql.toString();
	}
	
	/**
	 * Writes all three columns as given; the check for an existing row of the same contact and
	 * type is done in putPhone.
	 */
	public Uri insert(String corp_cont_id, String number, int number_type) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_CONTACT_ID, corp_cont_id);
		cv.put(COLUMN_NUMBER_TYPE, number_type);
		cv.put(COLUMN_NUMBER, number);
		
		Uri uri = context.getContentResolver()
				.insert(TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, cv);
		return uri;
	}
	public long update(String corp_cont_id, String number, int number_type) {
		ContentValues cv = new ContentValues();
		String selection = COLUMN_CONTACT_ID +" =?";
		String[] args = new String[] { corp_cont_id };
		// -1 for number_type and a null or empty number mean leave that column as it is; with -1
		// every row of the contact is changed, otherwise only its row of that type.
		if (number_type != -1) {
			cv.put(COLUMN_NUMBER_TYPE, number_type);
			selection += " and " + COLUMN_NUMBER_TYPE + " =?";
			args = new String[] { corp_cont_id, String.valueOf(number_type) };
		}
		if (!TextUtils.isEmpty(number)) {
			cv.put(COLUMN_NUMBER, number);
		}
		
		int sta = context.getContentResolver().update(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, cv,
				selection, args);
		return sta;
	}
	/**
	 * Does nothing when the number is null or empty, so an empty number never clears a stored one.
	 * Example: putPhone("c1", "123", NUM_TYPE_WORK) inserts the first time and afterwards updates
	 * the row with contact c1 and type 2.
	 */
	public void putPhone(String corp_cont_id, String number, int number_type) {
		if (!TextUtils.isEmpty(number)) {
			String selection = COLUMN_CONTACT_ID + "=? and "
					+ COLUMN_NUMBER_TYPE + "=" + number_type;

			Cursor cursor = this.context.getContentResolver().query(
					TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, null,
					selection, new String[] { corp_cont_id }, null);
			if (!cursor.moveToFirst()) {
				insert(corp_cont_id, number, number_type);
			} else
				update(corp_cont_id, number, number_type);
			cursor.close();
		}
	}
	
	/**
	 * Deletes one row by its local _id.
	 */
	public int delete(long id) {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, COLUMN_ID
						+ " = " + id, null);
		return rtn;
	}

	/**
	 * Removes every phone row of one contact, matched on contact_id.
	 */
	public int deleteByCId(String sId) {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, COLUMN_CONTACT_ID + " = ?",
				new String[] { sId });
		return rtn;
	}

	public int deleteAll() {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, null, null);
		Log.d("CorpContactPhonesDao", "Delete all corp_contact_phones record.");
		return rtn;
	}

	public HashMap<Integer, String> getContactPhones(String cont_id) {
		HashMap<Integer, String> phones = new HashMap<Integer, String>();
		String selection = COLUMN_CONTACT_ID + "=?";
		Cursor cur = context.getContentResolver().query(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI, null,
				selection, new String[] { cont_id }, null);
		// A new cursor sits before the first row, so moveToNext visits every row; if several rows
		// share one type, the last one read wins in the map.
		while(cur.moveToNext()){
			int num_type = cur.getInt(cur.getColumnIndex(COLUMN_NUMBER_TYPE));
			String number = cur.getString(cur.getColumnIndex(COLUMN_NUMBER));
			phones.put(num_type, number);
		}
		cur.close();
		return phones;
	}

	/**
	 * Uses Android's PHONE_NUMBERS_EQUAL SQL function with strictness 0, so numbers that differ in
	 * formatting can still match; returns the first matching contact id, or null.
	 */
	public String getSid(String number) {
		String sid = null;
		Cursor cur = context.getContentResolver().query(
				TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI,
				new String[] { COLUMN_CONTACT_ID },
				"PHONE_NUMBERS_EQUAL(" + COLUMN_NUMBER + ",?,0)",
				new String[] { number }, null);
		if (cur.moveToFirst()) {
			sid = cur.getString(0);
		}
		cur.close();
		return sid;
	}
	
}
