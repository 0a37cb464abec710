/*
 * Exposes the seven tables of the TeleConference database as content URIs under one authority,
 * mapping each exact URI to a table name. Each call gets its database from TeleconfDbHelper.
 * insert, update and delete write, notify observers of the URI, and then call close on the shared
 * helper. query returns a live cursor registered for change notifications. applyBatch runs its
 * operations, which come back through these same methods, inside one transaction.
 */
package com.telvatix.businesscall.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class TeleconfProviders extends ContentProvider{
	
	/**
	 * The DAOs pass this authority to applyBatch, and every URI below is built on it.
	 */
	public final static String AUTHORITIES = "com.telvatix.businesscall.providers";
	
	// corp_contact表
	public static final Uri CORP_CONTACT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/corp_contact");
	
	// department表
	public static final Uri DEPARTMENT_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/department");
	
	// corp_cont_phones表
	public static final Uri CORP_CONT_PHONES_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITIES + "/corp_cont_phones");
	
	// user表
	public static final Uri CORP_CONT_USER_CONTENT_URI = Uri.parse("content://"
					+ AUTHORITIES + "/user");
	//telegroup 表
	public static final Uri TELE_GROUP_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/telegroup");
	//conf_group 表
	public static final Uri CONFGROUP_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/conf_group");
	// conf_notice表
	public static final Uri CONFNOTICE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/conf_notice");
	
	private Context mContext;
	
	@Override
	public boolean onCreate() {
		// The Context is kept for the resolver and the database helper; returning true reports
		// that the provider loaded.
		mContext = getContext();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// An unknown URI throws IllegalArgumentException before the database is opened.
		String tablename = getTableName(uri);
		qb.setTables(tablename);
		
		// A writable handle is used even for reads; the cursor is returned without calling close.
		SQLiteDatabase db = TeleconfDbHelper
				.getWritableInst(mContext);
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Cursors registered here are told of changes when notifyChange fires for this URI, as
		// update and delete do for the same table.
		c.setNotificationUri(mContext.getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tablename = getTableName(uri);
		SQLiteDatabase db = TeleconfDbHelper
				.getWritableInst(mContext);
		long rowId = db.insert(tablename, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
		// below.
		if (rowId > 0) {
			// Example: a department row with id 5 yields the department URI with /5 appended;
			// getTableName does not accept that URI back.
			Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
			mContext.getContentResolver().notifyChange(insertedUri, null);
			// This lowers the helper's counter, or closes the database when the counter is already
			// 0.
			TeleconfDbHelper.dbhelper.close();
			return insertedUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tablename = getTableName(uri);
		
		SQLiteDatabase db = TeleconfDbHelper
				.getWritableInst(mContext);
		// A null selection removes every row; observers are notified even when count is 0.
		int count = db.delete(tablename, selection,
				selectionArgs);
		mContext.getContentResolver().notifyChange(uri, null);
		TeleconfDbHelper.dbhelper.close();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String tablename = getTableName(uri);
		
		SQLiteDatabase db = TeleconfDbHelper
				.getWritableInst(mContext);
		int count = db.update(tablename, values,
				selection, selectionArgs);
		mContext.getContentResolver().notifyChange(uri, null);
		TeleconfDbHelper.dbhelper.close();
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = TeleconfDbHelper
				.getWritableInst(mContext);
		// super.applyBatch calls this provider's insert, update and delete for each operation, so
		// they all share this transaction; an exception skips setTransactionSuccessful, and
		// endTransaction then rolls back.
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private String getTableName(Uri uri) {
		String tablename = null;
		// Matching is by exact equality, so a URI with an appended row id or a query string is
		// rejected as unknown.
		if (uri.equals(TeleconfProviders.CORP_CONTACT_URI))
			tablename = "corp_contact";
		else if (uri.equals(TeleconfProviders.DEPARTMENT_CONTENT_URI))
			tablename = "department";
		else if (uri.equals(TeleconfProviders.CORP_CONT_PHONES_CONTENT_URI))
			tablename = "corp_cont_phones";
		else if (uri.equals(TeleconfProviders.CORP_CONT_USER_CONTENT_URI))
			tablename = "user";
		else if (uri.equals(TeleconfProviders.TELE_GROUP_CONTENT_URI))
			tablename = "telegroup";
		else if (uri.equals(TeleconfProviders.CONFGROUP_CONTENT_URI))
			tablename = "conf_group";
		else if (uri.equals(TeleconfProviders.CONFNOTICE_CONTENT_URI))
			tablename = "conf_notice";
		else
			throw new IllegalArgumentException("Unknown URI " + uri);
		return tablename;
	}

}
