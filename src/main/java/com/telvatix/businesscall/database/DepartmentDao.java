/*
 * Reads and writes rows of the department table through the app's content provider, keyed in
 * practice by server_id rather than the local _id. put is the sync entry point: it looks the
 * server_id up and routes to insert or update. The lookups return the first matching row's
 * parent_id, name or server_id, or null when nothing matches. The root organisation is the row
 * whose parent_id is NULL. getCreateSql supplies the schema that TeleconfDbHelper runs when it
 * builds the database.
 */
package com.telvatix.businesscall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.telvatix.entity.Department;

public class DepartmentDao {

	public static final String TABLE_NAME = "department";
	// 字段名称：ID
	public static final String COLUMN_ID = BaseColumns._ID;
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PARENT_ID = "parent_id";
	/**
	 * Holds Department.isParent() stored as 1 or 0.
	 */
	public static final String COLUMN_IS_PARENT = "hasChild";
	/**
	 * Soft-delete flag stored as 1 or 0; it is 0 when a row is inserted without it.
	 */
	public static final String COLUMN_DELETE = "is_delete";

	private Context context;

	public DepartmentDao(Context context) {
		this.context = context;
	}

	public static String getCreateSql() {
		StringBuffer sql = new StringBuffer();
		// IF NOT EXISTS lets this run on a database that already has the table without error;
		// server_id and parent_id are TEXT, so parent links compare as strings.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append(" ( ").append(COLUMN_ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(COLUMN_SERVER_ID).append(" TEXT, ")
				.append(COLUMN_NAME).append(" TEXT, ")
				.append(COLUMN_PARENT_ID).append(" TEXT, ")
				.append(COLUMN_IS_PARENT).append(" INTEGER, ")
				.append(COLUMN_DELETE).append(" INTEGER DEFAULT 0 ")
				.append(")");
		return sql.toString();
	}

	public Uri insert(Department dep) {
		ContentValues cv = new ContentValues();
		// Null or empty strings are left out, so those columns stay NULL; an empty parent_id
		// therefore makes the row count as a root for getOrgSid.
		if(!TextUtils.isEmpty(dep.getName()))
			cv.put(COLUMN_NAME, dep.getName());
		if(!TextUtils.isEmpty(dep.getServer_id()))
			cv.put(COLUMN_SERVER_ID, dep.getServer_id());
		if(!TextUtils.isEmpty(dep.getParent_id()))
			cv.put(COLUMN_PARENT_ID, dep.getParent_id());
		// Both booleans are written as 1 or 0 on every insert.
		cv.put(COLUMN_IS_PARENT, dep.isParent()==true?1:0);
		cv.put(COLUMN_DELETE, dep.isDelete()==true?1:0);
		
		// Returns the provider's URI for the new row; the provider throws SQLException if the
		// insert fails.
		return context.getContentResolver().insert(TeleconfProviders.DEPARTMENT_CONTENT_URI, cv);
	}

	public long update(Department dep){
		// server_id and parent_id are never changed here; a non-empty name replaces the old one,
		// and both flags are always overwritten.
		ContentValues cv = new ContentValues();
		if(!TextUtils.isEmpty(dep.getName()))
			cv.put(COLUMN_NAME, dep.getName());
		cv.put(COLUMN_IS_PARENT, dep.isParent()==true?1:0);
		cv.put(COLUMN_DELETE, dep.isDelete()==true?1:0);
		
		String where = COLUMN_SERVER_ID + "=?";
		// Every row with this server_id is updated; the provider's int count is widened to long,
		// and it is 0 when none match.
		int sta = context.getContentResolver().update(
				TeleconfProviders.DEPARTMENT_CONTENT_URI, cv, where, new String[]{ dep.getServer_id()});
		return sta;
	}
	
	public void put(Department dep) {
		String where = COLUMN_SERVER_ID + "=?";
		String []whereArgs = new String[]{ dep.getServer_id() };
		// Upsert: this single query picks the branch, e.g. server_id "12" with no row is inserted,
		// and with a row it is updated.
		Cursor cursor = context.getContentResolver().query(
				TeleconfProviders.DEPARTMENT_CONTENT_URI, null, where, whereArgs, null);
		if (!cursor.moveToFirst()) {
			insert(dep);
		}else {
			update(dep);
		}
		cursor.close();
	}
	
	/**
	 * 根据sid，获取父节点
	 * @param sId
	 * @return
	 */
	public String getDepartmentPId(String sId){
		String parentId = null;
		String where = COLUMN_SERVER_ID + "=?";
		Cursor cursor = context.getContentResolver().query(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				new String[]{ 
					COLUMN_PARENT_ID
				}, 
				where, 
				new String[]{ sId }, null);		
		// Only the first matching row is read; with no match, or a NULL parent_id, null is
		// returned.
		if (cursor.moveToFirst()) {
			parentId = cursor.getString(0);	
		}	
		cursor.close();
		return parentId;
	}
	
	/**
	 * 更具sid，找到部门名字
	 * @param sId
	 * @return
	 */
	public String getDepartmentName(String sId){
		String name = null;
		String where = COLUMN_SERVER_ID + "=?";
		Cursor cursor = context.getContentResolver().query(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				new String[]{ 
					COLUMN_NAME
				},  
				where, 
				new String[]{ sId }, null);		
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);			
		}
		cursor.close();	
		return name;
	}
	
	/**
	 * Points every department whose name equals the fixed string below at orgSid as its parent;
	 * the number of rows changed is only logged.
	 */
	public void setMyCompanyParentId(String orgSid){
		String name = "\u6211\u7684\u5ba2\u6237";
		String where = COLUMN_NAME+"=?";
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_PARENT_ID, orgSid);
		int row = context.getContentResolver().update(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				values, where, new String[]{name});
		Log.i("DepartmentDao", "Update My Company Parent Id : row "+row );
	}
	
	public int deleteBySid(String sid) {
		// Removes each row with this server_id and returns how many were deleted.
		int n = context.getContentResolver().delete(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				COLUMN_SERVER_ID+"=?", new String[]{sid});
		Log.d("DepartmentDao", "Delete all department record.");
		return n;
	}
	
	/**
	 * 获得机构SID
	 * @return
	 */
	public String getOrgSid(){
		String sId = null;
		// Rows stored without a parent_id count as the organisation root; the condition is
		// literal, so no arguments are bound.
		String where = COLUMN_PARENT_ID + " IS NULL ";
		Cursor cursor = context.getContentResolver().query(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				new String[]{ 
					COLUMN_SERVER_ID
				}, 
				where, 
				null, null);		
		// When there are several root rows, which one comes first is not fixed, because no sort
		// order is given.
		if (cursor.moveToFirst()) {
			sId = cursor.getString(0);	
		}	
		cursor.close();
		
		return sId;
	}
	
	public int deleteAll() {
		// A null selection deletes every department row; the count is returned.
		int n = context.getContentResolver().delete(TeleconfProviders.DEPARTMENT_CONTENT_URI,
				null, null);
		Log.d("DepartmentDao", "Delete all department record.");
		return n;
	}
}
