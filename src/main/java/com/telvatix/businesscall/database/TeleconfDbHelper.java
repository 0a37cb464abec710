/*
 * Opens the TeleConference.db SQLite database through one shared static helper and builds its
 * tables. getReadableInst and getWritableInst create the helper on first use and raise a counter.
 * close lowers that counter, and it only closes the database and drops the helper when the counter
 * is already zero. onCreate makes all seven tables in one transaction, onUpgrade recreates the
 * older four tables for versions below 2, and clearData empties every table without dropping it.
 */
package com.telvatix.businesscall.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class TeleconfDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "TeleConference.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, passing the
	 * old and new numbers.
	 */
	private static int DATABASE_VERSION = 6;
	private static AtomicInteger counter = new AtomicInteger(0);
	/**
	 * Shared by both getters and by TeleconfProviders, which calls close on it after each write.
	 */
	public static TeleconfDbHelper dbhelper = null;
	
	public TeleconfDbHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * get a readable db instance
	 * 
	 * @param ctx
	 *            the context used to get db instance
	 * @return	a readable db instance
	 */
	public static synchronized SQLiteDatabase getReadableInst(Context ctx) {
		// The first caller's Context creates the helper; later calls reuse it, whatever Context
		// they pass.
		if (null == dbhelper) {
			dbhelper = new TeleconfDbHelper(ctx);
		}
		// Each get raises the count once; close explains how the count comes back down.
		counter.incrementAndGet();
		return dbhelper.getReadableDatabase();
	}
	
	/**
	 * get a writable db instance
	 * 
	 * @param ctx
	 *            the context used to get db instance
	 * @return	a writable db instance
	 */
	public static synchronized SQLiteDatabase getWritableInst(Context ctx) {
		if (null == dbhelper) {
			dbhelper = new TeleconfDbHelper(ctx);
		}
		counter.incrementAndGet();
		return dbhelper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All seven CREATE statements commit together, so a failure leaves no table behind; the
		// exception is logged and rethrown.
		db.beginTransaction();
		try {
			// create tables
			// 1, 联系人
			db.execSQL(CorpContactDao.getCreateSql());
			// 2, 节点部门
			db.execSQL(DepartmentDao.getCreateSql());
			// 3, 联系人的电话号码
			db.execSQL(CorpContactPhonesDao.getCreateSql());
			// 4, 用户表
			db.execSQL(UserDao.getCreateSql());
			// 5，电信会议视频全员表
			db.execSQL(TeleGroupDao.getCreateSql());
			//6,ConfGroupDao create
			db.execSQL(ConfGroupDao.getCreateSql());
			//7,ConfNoticeDao create
			db.execSQL(ConfNoticeDao.getCreateSql());
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error creating tables and debug data", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("FezoEcpDbHelper", "Upgrading from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// Version1：删除并重新创建
		if (oldVersion < 2) {
			db.execSQL("DROP TABLE IF EXISTS corp_contact");
			db.execSQL("DROP TABLE IF EXISTS department");
			db.execSQL("DROP TABLE IF EXISTS corp_cont_phones");
			db.execSQL("DROP TABLE IF EXISTS user");
		}
		
		db.beginTransaction();
		try {
			if (oldVersion < 2) {
				db.execSQL(CorpContactDao.getCreateSql());
				db.execSQL(DepartmentDao.getCreateSql());
				db.execSQL(CorpContactPhonesDao.getCreateSql());				
				db.execSQL(UserDao.getCreateSql());
			}
			// Runs on every upgrade whatever oldVersion is; going from 5 to 6, for example, still
			// executes ConfNoticeDao's create statement.
			db.execSQL(ConfNoticeDao.getCreateSql());			
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error creating tables and debug data", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public synchronized void close() {
		if (dbhelper != null) {
			// Example: one get raises the count to 1; the first close lowers it to 0 and keeps the
			// database open; a second close at 0 closes it and clears dbhelper, so the next get
			// builds a new helper.
			if (counter.get() == 0) {
				super.close();
				dbhelper = null;
			}
			else {
				counter.decrementAndGet();
			}
		}
	}

	/**
	 * Deletes the rows but keeps the schema; it runs directly on db without a transaction of its
	 * own.
	 */
	public static void clearData(SQLiteDatabase db) {
		db.execSQL("delete from corp_contact");
		db.execSQL("delete from corp_cont_phones");
		db.execSQL("delete from department");
		db.execSQL("delete from user");
		db.execSQL("delete from telegroup");
		db.execSQL("delete from conf_group");
		db.execSQL("delete from conf_notice");
	}
	
	
}
