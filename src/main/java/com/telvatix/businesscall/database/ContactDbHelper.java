/*
 * Opens and maintains the local contact.db SQLite database, holding the contact table with its
 * name-pinyin and T9 indexes at schema version 7. getInst lazily builds one shared helper and
 * hands out its writable database on every call. Close closes that helper, and a later getInst
 * call opens the database again through the same helper.
 */
package com.telvatix.businesscall.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvatix.preferences.TeleconferencePreferences;

public class ContactDbHelper extends SQLiteOpenHelper {
    private static ContactDbHelper dbhelper=null;
    private static final String DATABASE_NAME = "contact.db";
    public static final String TABLE_NAME = "contact";
    public static final String DB_ID_COLUMN_NAME           = "_id";
    public static final String DB_NAME_COLUMN_NAME         = "displayname";//姓名
    public static final String DB_VERSION_COLUMN_NAME      = "version";
    public static final String DB_NUMBER_COLUMN_NAME       = "phonenumber";
    public static final String DB_PY_COLUMN_NAME           = "namepy";
    public static final String DB_PHOTO_COLUMN_NAME        = "photo";
    public static final String DB_T9_COLUMN_NAME           = "T9";
    private static final int DATABASE_VERSION =7 ;
    private ContactDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * The first call's context is kept for as long as the static helper lives; contexts passed on
     * later calls are ignored.
     */
    public static SQLiteDatabase getInst(Context context){
        if(dbhelper==null){
            dbhelper = new ContactDbHelper(context);
        }
        return dbhelper.getWritableDatabase();
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table and both indexes are created in one transaction, so a failing statement rolls
        // back all three and the SQLException reaches the caller.
        db.beginTransaction();
        try{ 
            db.execSQL("CREATE TABLE ["+TABLE_NAME+"] ("+
                                "  ["+DB_ID_COLUMN_NAME+"] INTEGER, "+
                                "  ["+DB_NAME_COLUMN_NAME+"] TEXT, "+
                                " ["+DB_NUMBER_COLUMN_NAME+"] TEXT,"+
                                " ["+DB_PY_COLUMN_NAME+"] TEXT, "+
                                " ["+DB_PHOTO_COLUMN_NAME+"] BINARY,"+
                                " ["+DB_T9_COLUMN_NAME+"] TEXT,"+
                                " "+DB_VERSION_COLUMN_NAME+" INTEGER NOT NULL DEFAULT 1);");        
            db.execSQL("CREATE INDEX namepyIndex ON contact ("+DB_PY_COLUMN_NAME+");");
            db.execSQL("CREATE INDEX t9Index ON contact ("+DB_T9_COLUMN_NAME+");");
            db.setTransactionSuccessful();
        }catch (SQLException e) {
           throw e;
        }finally {
            db.endTransaction();
        }
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, discarding stored contacts;
        // the import-contact and has-login preferences are then reset to false and saved.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
        TeleconferencePreferences.setImportContact(false);
        TeleconferencePreferences.setHasLogin(false);
        TeleconferencePreferences.save();
    }
    
    /**
     * The static helper stays assigned, so getInst reuses it afterwards.
     */
    public static void Close(){
    	if(dbhelper!=null){
    		dbhelper.close();
    	}
    }
}
