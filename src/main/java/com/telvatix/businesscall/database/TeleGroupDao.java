/*
 * Stores conference participants in the telegroup table, one row per contact per meeting, grouped
 * by meetid. The three insert paths differ in the meeting type and state they write: an immediate
 * meeting (type 0, state 1), a single call (type 2, no meetid), and an appointment (type 1, state
 * 0, with the scheduled time in datetime). Every insert goes through the provider's applyBatch, so
 * a list of contacts is written in one transaction. update_meetingState moves past appointments to
 * the called state, and update_meetingType then turns them into default meetings. query_by_meetid
 * rebuilds the contact list of one meeting.
 */
package com.telvatix.businesscall.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.telvatix.entity.SelectContact;
import com.telvatix.util.DateUtil;

import java.util.ArrayList;

public class TeleGroupDao {
	
	public static final String TABLE_NAME = "telegroup";
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_SID = "corpContactSid";
	public static final String COLUMN_GROUPNAME = "groupname";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_USERPHONE = "phonenumber";
	public static final String COLUMN_USERTYPE = "usertype";
	public static final String COLUMN_MEETID = "meetid";
	public static final String COLUMN_MEETDESC = "desc";
	public static final String COLUMN_MEETSTATE ="meet_state"; //0待召集1召集 2取消
	public static final String COLUMN_MEETDATE = "datetime";
	public static final int COLUMN_MEETSTATE_WAIT=0;
	public static final int COLUMN_MEETSTATE_OUT=1;
	public static final int COLUMN_MEETSTATE_CANCEL=2;
	/**
	 * meetType values are 0 for default, 1 for appointment, and COLUMN_ECP_CALL (2), which the
	 * single-contact insert writes.
	 */
	public static final String COLUMN_MEETTYPE = "meetType";
	public static final int COLUMN_MEETTYPE_DEFAULT=0;
	public static final int COLUMN_ECP_CALL = 2;
	public static final int COLUMN_MEETTYPE_APPOINTMENT=1;
	
	private Context context;
	
	public TeleGroupDao(Context context) {
		this.context = context;
	}
	
	public static String getCreateSql() {
		StringBuffer sql = new StringBuffer();
		// A plain CREATE TABLE without IF NOT EXISTS, so executing it while telegroup exists
		// raises SQLException; TeleconfDbHelper.onCreate runs it. meetType is declared TEXT
		// although integer constants are stored in it.
		sql.append("CREATE TABLE ")
				.append(TABLE_NAME)
				.append(" ( ")
				.append(COLUMN_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(COLUMN_GROUPNAME).append(" TEXT, ")
				.append(COLUMN_SID).append(" TEXT, ")
				.append(COLUMN_USERNAME).append(" TEXT, ")
				.append(COLUMN_USERPHONE).append(" TEXT, ")
				.append(COLUMN_USERTYPE).append(" TEXT, ")
				.append(COLUMN_MEETID).append(" TEXT, ")
				.append(COLUMN_MEETTYPE).append(" TEXT, ")
				.append(COLUMN_MEETDESC).append(" TEXT, ")
				.append(COLUMN_MEETSTATE).append(" INTEGER, ")
				.append(COLUMN_MEETDATE).append(" LONG ")
				.append(")");
		return sql.toString();
	}
	
	public void insert(String meetid, ArrayList<SelectContact> selectContacts) {
		// One timestamp is shared by all rows of this call, so every contact gets the same group
		// name and datetime.
		long time = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(SelectContact sc : selectContacts){			
			ContentValues cv = new ContentValues();
			// The group name is the formatted creation time, which update_groupName can later
			// replace.
			cv.put(COLUMN_GROUPNAME, DateUtil.getDateString(time));
			// The sid and user type are written only for contacts that have a corp contact sid;
			// for the others both columns stay NULL.
			if(!TextUtils.isEmpty(sc.getCorpContactSid())){
				cv.put(COLUMN_SID, sc.getCorpContactSid());
				cv.put(COLUMN_USERTYPE, sc.getUserType());
			}
			cv.put(COLUMN_USERNAME, sc.getName());
			cv.put(COLUMN_USERPHONE, sc.getNum());
			cv.put(COLUMN_MEETID, meetid);
			cv.put(COLUMN_MEETDATE, time);
			cv.put(COLUMN_MEETTYPE, COLUMN_MEETTYPE_DEFAULT);
			cv.put(COLUMN_MEETSTATE, COLUMN_MEETSTATE_OUT);
			// Operations are only collected here; nothing is written until applyBatch runs, and an
			// empty list gives an empty batch that writes nothing.
			ops.add(ContentProviderOperation.newInsert(
					TeleconfProviders.TELE_GROUP_CONTENT_URI).withValues(cv)
					.build());
		}
		try {
			// The provider runs the whole batch in one transaction, so a failure writes none of
			// the rows; the exception is printed and the caller gets no result or error.
			context.getContentResolver().applyBatch(
					TeleconfProviders.AUTHORITIES, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	
	}
	
	public void insert(SelectContact sc) {
		// A single call record stores no meetid, sid or user type, so query_by_meetid and
		// delete_meetid, which match meetid with =?, never reach this row.
		long time = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();			
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_GROUPNAME, DateUtil.getDateString(time));
		cv.put(COLUMN_USERNAME, sc.getName());
		cv.put(COLUMN_USERPHONE, sc.getNum());
		cv.put(COLUMN_MEETDATE, time);
		// Type 2 tells this row apart from meetings (0) and appointments (1).
		cv.put(COLUMN_MEETTYPE, COLUMN_ECP_CALL);
		cv.put(COLUMN_MEETSTATE, COLUMN_MEETSTATE_OUT);
		ops.add(ContentProviderOperation.newInsert(
				TeleconfProviders.TELE_GROUP_CONTENT_URI).withValues(cv)
				.build());
	
		try {
			context.getContentResolver().applyBatch(
					TeleconfProviders.AUTHORITIES, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * 带会议类型的插入
	 * @param meetid
	 * @param subject
	 * @param datetime
	 * @param selectContacts
	 */
	public void insert(String meetid, String subject,long datetime, ArrayList<SelectContact> selectContacts) {
		// Here time is only the creation moment, stored in desc; the scheduled start comes from
		// the datetime argument.
		long time = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(SelectContact sc : selectContacts){			
			ContentValues cv = new ContentValues();
			// Appointment rows use the subject as the group name instead of a date.
			cv.put(COLUMN_GROUPNAME, subject);
			if(!TextUtils.isEmpty(sc.getCorpContactSid())){
				cv.put(COLUMN_SID, sc.getCorpContactSid());
				cv.put(COLUMN_USERTYPE, sc.getUserType());
			}
			cv.put(COLUMN_USERNAME, sc.getName());
			cv.put(COLUMN_USERPHONE, sc.getNum());
			cv.put(COLUMN_MEETID, meetid);
			cv.put(COLUMN_MEETTYPE, COLUMN_MEETTYPE_APPOINTMENT);
			cv.put(COLUMN_MEETDESC, DateUtil.getDateString(time));
			cv.put(COLUMN_MEETDATE, datetime);
			// Starts as waiting (0); update_meetingState later moves it to 1 once datetime has
			// passed.
			cv.put(COLUMN_MEETSTATE, COLUMN_MEETSTATE_WAIT);
			ops.add(ContentProviderOperation.newInsert(
					TeleconfProviders.TELE_GROUP_CONTENT_URI).withValues(cv)
					.build());
		}
		try {
			context.getContentResolver().applyBatch(
					TeleconfProviders.AUTHORITIES, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * 重命名群组
	 * @param old 群组旧名称
	 * @param newname 群组新名称
	 * @return
	 */
	public int update_groupName(String old, String meetid, String newname) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_GROUPNAME, newname);
		
		// Both the old name and the meetid must match, so other meetings with the same name are
		// untouched; returns the number of rows changed.
		String where = COLUMN_GROUPNAME + "=? AND " + COLUMN_MEETID + "=?";
		int sta = context.getContentResolver().update(
				TeleconfProviders.TELE_GROUP_CONTENT_URI, cv, where, new String[]{old,meetid});
		
		return sta;
	}
	
	/**
	 * 更新已过时的预约会议state
	 * @return
	 */
	public int update_meetingState(){
		// Sets state 1 on every waiting appointment scheduled before now; a cancelled one keeps its
		// state. For example, one scheduled at 1000 ms checked at 2000 ms becomes 1. The time and
		// type are built into the SQL; only the state is bound.
		long timeStamp = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MEETSTATE, COLUMN_MEETSTATE_OUT);
		String where = COLUMN_MEETDATE + "<" + timeStamp + " AND " + COLUMN_MEETTYPE + "=" +COLUMN_MEETTYPE_APPOINTMENT + " AND " + COLUMN_MEETSTATE + "=?";
		int sta = context.getContentResolver().update(
				TeleconfProviders.TELE_GROUP_CONTENT_URI, cv, where, new String[] { String.valueOf(COLUMN_MEETSTATE_WAIT) });
		
		return sta;
	}
	
	/**
	 * 更新已召集的预约会议的meetType
	 * @return 
	 */
	public int update_meetingType(){
		// Turns appointments already in state 1 into default meetings, so running it after
		// update_meetingState also catches those that just expired; cancelled ones (state 2) keep
		// type 1.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MEETTYPE, COLUMN_MEETTYPE_DEFAULT);
		// The constants are concatenated into the SQL, so null is passed as the arguments.
		String where = COLUMN_MEETTYPE + "=" +COLUMN_MEETTYPE_APPOINTMENT +" AND " + COLUMN_MEETSTATE +"=" + COLUMN_MEETSTATE_OUT;
		int sta = context.getContentResolver().update(
				TeleconfProviders.TELE_GROUP_CONTENT_URI, cv, where, null);
		
		return sta;
	}
	
	public ArrayList<SelectContact> query_by_meetid(String meetid) {
		String where = COLUMN_MEETID+"=?";
		Cursor cursor = context.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, null, where, new String[]{meetid}, null);
		
		ArrayList<SelectContact> arrayList=new ArrayList<SelectContact>();
		// The cursor starts before the first row, so moveToNext visits every row; with no rows the
		// list comes back empty.
		while(cursor.moveToNext()){
			SelectContact selectContact = SelectContact.createSelectContact();	
			selectContact.setCorpContactSid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SID)));
			selectContact.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERNAME)));
			selectContact.setNum(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERPHONE)));
			selectContact.setUserType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERTYPE)));
			
			// Rows equal under SelectContact.equals are kept once, in cursor order; contains scans
			// the whole list for each row.
			if(!arrayList.contains(selectContact))
				arrayList.add(selectContact);
			
		}
		cursor.close();
		
		return arrayList;
	}
	
	public int delete_meetid(String meetid) {
		// Deletes every participant row of the meeting and returns the count.
		String where = COLUMN_MEETID+"=?";
		int sta = context.getContentResolver().delete(
				TeleconfProviders.TELE_GROUP_CONTENT_URI, where, new String[]{meetid});
		
		return sta;
	}
	
	public int deleteAll() {
		// Null selection clears the whole table; the count is returned.
		int sta = context.getContentResolver().delete(
				TeleconfProviders.TELE_GROUP_CONTENT_URI, null, null);
		
		return sta;
	}

}
