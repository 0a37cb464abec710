/*
 * Persists corporate directory contacts in the corp_contact table through the content resolver at
 * TeleconfProviders.CORP_CONTACT_URI, keyed for lookups by the server id rather than the local
 * _id. putCorpContact is the upsert path: it queries by server id and hands off to insert for a
 * new contact or update for a known one, which differ in how they treat empty fields. Lookups
 * return a single CorpContact built from the first matching row, found by server id or by mobile
 * number, and deletes work by local id, server id, department or the whole table.
 */
package com.telvatix.businesscall.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telvatix.entity.CorpContact;

public class CorpContactDao {
	public static final String TABLE_NAME = "corp_contact";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_NAME = "displayname";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_DELETE = "is_delete";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_DEPARTMENT = "department";
	public static final String COLUMN_PHOTOURL = "photourl";
	public static final String COLUMN_SEX = "sex";
	public static final String COLUMN_PINYIN = "namepy";
	public static final String COLUMN_T9 = "T9";
	public static final String COLUMN_USERTYPE = "usertype";
	public static final String COLUMN_ADDRESS = "address";

	private Context context = null;

	public CorpContactDao(Context context) {
		this.context = context;
	}

	/**
	 * is_delete defaults to 0, so a row inserted without that column reads back as not deleted;
	 * sex is the only other non-text column.
	 */
	public static String getCreateSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME + " ( ").append(
				COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ").append(
				COLUMN_SERVER_ID + " TEXT, ").append(
				COLUMN_NAME + " TEXT, ").append(
				COLUMN_MOBILE + " TEXT, ").append(
				COLUMN_PINYIN + " TEXT, ").append(
				COLUMN_T9 + " TEXT, ").append(
				COLUMN_DEPARTMENT + " TEXT, ").append(
				COLUMN_EMAIL + " TEXT, ").append(
				COLUMN_PHOTOURL + " TEXT, ").append(
				COLUMN_SEX + " INTEGER, ").append(
				COLUMN_USERTYPE + " TEXT, ").append(
				COLUMN_ADDRESS + " TEXT, ").append(
		        COLUMN_DELETE + " INTEGER DEFAULT 0").append(")");
		return sql.toString();
	}

	/**
	 * Null or empty text fields are omitted and stay NULL, while sex, type and the delete flag are
	 * always written. Example: a contact with isDelete true and no email is stored with is_delete
	 * 1 and a NULL email.
	 */
	public Uri insert(CorpContact contact) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(contact.getSId())) {
			cv.put(COLUMN_SERVER_ID, contact.getSId());
		}
		
		if (!TextUtils.isEmpty(contact.getName())) {
			cv.put(COLUMN_NAME, contact.getName());
		}
		if (!TextUtils.isEmpty(contact.getMobile())) {
			cv.put(COLUMN_MOBILE, contact.getMobile());
		}
		if (!TextUtils.isEmpty(contact.getEmail())) {
			cv.put(COLUMN_EMAIL, contact.getEmail());
		}
		if (!TextUtils.isEmpty(contact.getDepartment())) {
			cv.put(COLUMN_DEPARTMENT, contact.getDepartment());
		}
		if (!TextUtils.isEmpty(contact.getPhotoUrl())) {
			cv.put(COLUMN_PHOTOURL, contact.getPhotoUrl());
		}
		cv.put(COLUMN_SEX, contact.getSex());
		if (!TextUtils.isEmpty(contact.getPinyin())) {
			cv.put(COLUMN_PINYIN, contact.getPinyin());
		}
		if (!TextUtils.isEmpty(contact.getT9())) {
			cv.put(COLUMN_T9, contact.getT9());
		}
		cv.put(COLUMN_USERTYPE, contact.getType());
		cv.put(COLUMN_DELETE, contact.isDelete()?1:0);
		
		if (!TextUtils.isEmpty(contact.getAddress())) {
			cv.put(COLUMN_ADDRESS, contact.getAddress());
		}
		Uri uri = context.getContentResolver()
				.insert(TeleconfProviders.CORP_CONTACT_URI, cv);
		return uri;
	}

	/**
	 * Unlike insert, name, mobile, email and address are always written, so a null value clears
	 * the stored one, and an empty department is stored as an empty string; photo URL, pinyin, T9
	 * and type keep their old values when empty. Every row sharing the server id is updated.
	 */
	public long update(CorpContact contact) {
		ContentValues cv = new ContentValues();

		// The server id is written back unchanged; it is also the selection key below.
		cv.put(COLUMN_SERVER_ID, contact.getSId());
		cv.put(COLUMN_NAME, contact.getName());
		cv.put(COLUMN_MOBILE, contact.getMobile());
		cv.put(COLUMN_EMAIL, contact.getEmail());
		if (!TextUtils.isEmpty(contact.getDepartment())) {
			cv.put(COLUMN_DEPARTMENT, contact.getDepartment());
		} else {
			cv.put(COLUMN_DEPARTMENT, "");
		}
		if (!TextUtils.isEmpty(contact.getPhotoUrl())) {
			cv.put(COLUMN_PHOTOURL, contact.getPhotoUrl());
		}
		cv.put(COLUMN_SEX, contact.getSex());
		if (!TextUtils.isEmpty(contact.getPinyin())) {
			cv.put(COLUMN_PINYIN, contact.getPinyin());
		}
		if (!TextUtils.isEmpty(contact.getT9())) {
			cv.put(COLUMN_T9, contact.getT9());
		}
		if (!TextUtils.isEmpty(contact.getType())) {
			cv.put(COLUMN_USERTYPE, contact.getType());
		}
		cv.put(COLUMN_DELETE, contact.isDelete()?1:0);	
		cv.put(COLUMN_ADDRESS, contact.getAddress());
		int sta = context.getContentResolver().update(
				TeleconfProviders.CORP_CONTACT_URI, cv, COLUMN_SERVER_ID
						+ " = ?", new String[] { contact.getSId() });
		return sta;
	}

	/**
	 * The probe cursor only decides between insert and update, and it is closed after the write.
	 */
	public void putCorpContact(CorpContact contact){
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.CORP_CONTACT_URI, null, 
				COLUMN_SERVER_ID+" =?", new String[] { contact.getSId() },
				null);
		// moveToFirst is false for an empty result, meaning no row has this server id yet.
		if(!cursor.moveToFirst()){
			insert(contact);
		}else{
			update(contact);
		}
		cursor.close();
	}
	
	/**
	 * Exact string match on the mobile column; returns the first match's name, or null when none
	 * matches.
	 */
	public String getNameByNum(String num) {
		String name = null;
		Cursor cur = context.getContentResolver().query(
				TeleconfProviders.CORP_CONTACT_URI, new String[] { COLUMN_NAME },
				COLUMN_MOBILE + "=?", new String[] { num }, null);
		if (cur.moveToFirst()) {
			name = cur.getString(cur.getColumnIndex(COLUMN_NAME));
		}
		cur.close();
		return name;
	}

	/**
	 * Builds a CorpContact from the first row with this server id, or returns null when none
	 * exists; the delete flag becomes true only for a stored 1.
	 */
	public CorpContact queryContactDetail(String sId) {
		CorpContact contact = null;
		Cursor contCur = context.getContentResolver().query(
				TeleconfProviders.CORP_CONTACT_URI, null,
				COLUMN_SERVER_ID+" =?", new String[] { sId },
				null);
		if(contCur.moveToFirst()){
			// Each column is found with getColumnIndex, which relies on the full row being
			// returned, and the null projection above supplies that.
			long _id = contCur.getLong(contCur.getColumnIndex(COLUMN_ID));
			String name = contCur.getString(contCur.getColumnIndex(COLUMN_NAME));
			String email = contCur.getString(contCur.getColumnIndex(COLUMN_EMAIL));
			String department = contCur.getString(contCur.getColumnIndex(COLUMN_DEPARTMENT));
			String mobile = contCur.getString(contCur.getColumnIndex(COLUMN_MOBILE));
			String photoUrl = contCur.getString(contCur.getColumnIndex(COLUMN_PHOTOURL));
			int sex = contCur.getInt(contCur.getColumnIndex(COLUMN_SEX));
			String pinyin = contCur.getString(contCur.getColumnIndex(COLUMN_PINYIN));
			String T9 = contCur.getString(contCur.getColumnIndex(COLUMN_T9));
			String type = contCur.getString(contCur.getColumnIndex(COLUMN_USERTYPE));
			boolean delete = contCur.getInt(contCur.getColumnIndex(COLUMN_DELETE))==1;
			String address = contCur.getString(contCur.getColumnIndex(COLUMN_ADDRESS));
			contact = new CorpContact();
			contact.set_id(_id);
			contact.setSId(sId);
			contact.setName(name);
			contact.setMobile(mobile);
			contact.setEmail(email);
			contact.setDepartment(department);
			contact.setPhotoUrl(photoUrl);
			contact.setSex(sex);
			contact.setPinyin(pinyin);
			contact.setT9(T9);
			contact.setType(type);
			contact.setDelete(delete);
			contact.setAddress(address);
		}
		contCur.close();
		return contact;
	}
	/**
	 * Uses the same row-to-object mapping as queryContactDetail, but selects rows by exact mobile
	 * number; returns null when none match.
	 */
	public CorpContact queryContact(String num){
		CorpContact contact = null;
		Cursor contCur = context.getContentResolver().query(
				TeleconfProviders.CORP_CONTACT_URI, null,
				COLUMN_MOBILE+" =?", new String[] { num },
				null);
		if(contCur.moveToFirst()){
			long _id = contCur.getLong(contCur.getColumnIndex(COLUMN_ID));
			String name = contCur.getString(contCur.getColumnIndex(COLUMN_NAME));
			String email = contCur.getString(contCur.getColumnIndex(COLUMN_EMAIL));
			String department = contCur.getString(contCur.getColumnIndex(COLUMN_DEPARTMENT));
			String mobile = contCur.getString(contCur.getColumnIndex(COLUMN_MOBILE));
			String photoUrl = contCur.getString(contCur.getColumnIndex(COLUMN_PHOTOURL));
			int sex = contCur.getInt(contCur.getColumnIndex(COLUMN_SEX));
			String pinyin = contCur.getString(contCur.getColumnIndex(COLUMN_PINYIN));
			String T9 = contCur.getString(contCur.getColumnIndex(COLUMN_T9));
			String type = contCur.getString(contCur.getColumnIndex(COLUMN_USERTYPE));
			boolean delete = contCur.getInt(contCur.getColumnIndex(COLUMN_DELETE))==1;
			String address = contCur.getString(contCur.getColumnIndex(COLUMN_ADDRESS));
			contact = new CorpContact();
			contact.set_id(_id);
			contact.setName(name);
			contact.setMobile(mobile);
			contact.setEmail(email);
			contact.setDepartment(department);
			contact.setPhotoUrl(photoUrl);
			contact.setSex(sex);
			contact.setPinyin(pinyin);
			contact.setT9(T9);
			contact.setType(type);
			contact.setDelete(delete);
			contact.setAddress(address);
		}
		contCur.close();
		return contact;
	}
	
	/**
	 * Deletes by the local autoincrement _id, not the server id; returns the number of rows
	 * removed.
	 */
	public int delete(long id) {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONTACT_URI, COLUMN_ID + " = " + id, null);
		return rtn;
	}
	
	/**
	 * Empties the whole table and logs it; returns the number of rows removed.
	 */
	public int deleteAll() {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONTACT_URI, null, null);
		Log.d("CorpContactDao", "Delete all corp_contact record.");
		return rtn;
	}
	
	/**
	 * Removes all rows with this server id, passed as a bound argument; returns the count.
	 */
	public int deleteBySid(String sid) {
		int rtn = context.getContentResolver().delete(
				TeleconfProviders.CORP_CONTACT_URI, COLUMN_SERVER_ID + " = ?",
				new String[] { sid });
		return rtn;
	}
	
	/**
	 * Removes every contact whose department column equals the given value exactly; the deleted
	 * row count is only logged, not returned.
	 */
	public void deleteDepartStaffs(String departSid) {
		ContentResolver resolver = context.getContentResolver();
		int i = resolver.delete(TeleconfProviders.CORP_CONTACT_URI,
				COLUMN_DEPARTMENT + "=?", new String[] { departSid });
		Log.i("CorpContactDao", "delete corpcontacts rows: " + i);
	}

}
