/*
 * Mirrors the device's contacts into the app's local "contact" table, writing one row per phone
 * number with the display name, pinyin and T9 search keys, an optional photo and the provider's
 * version. A shared ContentObserver starts a low-priority DumpThread, which merges the provider's
 * contacts (ordered by id) against the stored rows (ordered by _id). In that merge it adds new
 * ids, deletes vanished ones and rewrites those whose version changed. A change that arrives while
 * the thread runs sets a dirty flag, so the whole merge repeats; each pass ends with a refresh
 * broadcast. The completion flag in preferences is set only after a pass with no pending change,
 * and getInst checks it to decide whether to dump. Devices whose model starts with "OM" are read
 * per raw contact instead of per aggregated contact.
 */
package com.telvatix.businesscall;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.util.ConstDefine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DumpContactObserver extends ContentObserver {
	public Context context;
	public DumpThread dumpthread;
	
	/**
	 * Created on the first getInst call and returned by every later call.
	 */
	private static DumpContactObserver dumpContactObserver=null;
	
	public class DumpThread extends Thread {
		/**
		 * Volatile so a set from the observer's thread is seen by the loop check. It is cleared at
		 * the start of each pass, so a change during pass N causes pass N+1.
		 */
		private volatile boolean bDirty = false;
		public void setDirty() {
			bDirty = true;
		}
		
		public void run() {
			try {
				// Repeat while contacts changed during the dump.
				do {
					bDirty=false;
					DumpContacts.getHAN_ZI(context.getAssets());
					
					// Chooses the per-raw-contact variant by device model name; both variants
					// write the same table layout.
					if( Build.MODEL.startsWith("OM") ) {
						dumpOMSContacts();
					} else {
						dumpAndroidContacts();
					}
					
					Intent i = new Intent(ConstDefine.ACTION_CONTACT_REFRESH);
					context.sendBroadcast(i);
				} while( bDirty );
				
				// Reached only after a pass that saw no new change. An exception anywhere skips
				// this line, so the flag stays false and a later first call to getInst dumps
				// again.
				TeleconferencePreferences.setDumpContactFinish(true);
				TeleconferencePreferences.save();
			} catch( Exception e ) { e.printStackTrace(); }
		}
		
		/**
		 * Merge join over two id-sorted cursors. Example: provider ids 3,5,8 and stored rows 3,3,7
		 * (two phone rows for 3). At 3==3 the versions are compared and both stored rows of 3 are
		 * skipped, giving cId 5 and pId 7. 5<7 adds 5. 8>7 deletes 7 and exhausts the stored side.
		 * 8<MAX adds 8, then both sides are at MAX and the loop ends.
		 */
		public void dumpAndroidContacts() {
			SQLiteDatabase db = ContactDbHelper.getInst(context);
			ContentResolver resolver = context.getContentResolver();
			String[] coloumns=new String[]{
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts.PHOTO_ID
					};
			Cursor peopleCur = resolver.query(ContactsContract.Contacts.CONTENT_URI,coloumns , null, null,
					ContactsContract.Contacts._ID + " ASC");
			String[] selColum=new String[]{"_id","version"};
			// Stored rows sharing an _id, one per phone number, are adjacent because of the
			// ordering.
			Cursor pItems=db.query("contact", selColum, "version>0", null, null, null, "_id ASC");
			
			long pId;
			long cId;
			String[] versionCol = new String[]{ContactsContract.RawContacts.VERSION};
			// Long.MAX_VALUE marks an exhausted side; it compares greater than any real id, so the
			// other side drains.
			if( pItems.moveToFirst() ) {	// first row
				pId = pItems.getLong(0);
			} else {
				// EOF
				pId = Long.MAX_VALUE;
			}
			if( peopleCur.moveToFirst() ) {	// first row
				cId = peopleCur.getLong(0);
			} else {
				// EOF
				cId = Long.MAX_VALUE;
			}
			while( cId != Long.MAX_VALUE || pId != Long.MAX_VALUE ) {
				if( cId < pId ) {
					// Takes the version of the first raw contact returned for this contact, or 1
					// if there is none.
					Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, versionCol, ContactsContract.RawContacts.CONTACT_ID+"="+cId, null, null);
					int cVersion;
					if( rawCursor.moveToFirst() )
						cVersion = rawCursor.getInt(0);
					else
						cVersion=1;
					rawCursor.close();
					Addupdate(true,cId,peopleCur,cVersion);
					if( peopleCur.moveToNext() ) {
						cId = peopleCur.getLong(0);
					} else {
						cId = Long.MAX_VALUE;
					}
				} else if( cId > pId ) {
					// A stored id the provider no longer has.
					Delete(pId);
					// Moves past the remaining phone rows of the same id to the next distinct _id.
					while( pItems.moveToNext() ) {
						long pIdTemp = pItems.getLong(0);
						if( pId != pIdTemp ) {
							pId = pIdTemp;
							break;
						}
					}
					// True only when the loop ran off the end without finding a new id.
					if( pItems.isAfterLast() ) {
						pId = Long.MAX_VALUE;
					}
				} else if( cId == pId ) {
					Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, versionCol, ContactsContract.RawContacts.CONTACT_ID+"="+cId, null, null);
					int cVersion;
					if( rawCursor.moveToFirst() )
						cVersion = rawCursor.getInt(0);
					else
						cVersion=1;
					rawCursor.close();
					// Stored version, read from the first row of this id.
					int pVersion = pItems.getInt(1);
					if (cVersion!=pVersion){
						Addupdate(false,cId,peopleCur,cVersion);
					}
					
					while( pItems.moveToNext() ) {
						long pIdTemp = pItems.getLong(0);
						if( pId != pIdTemp ) {
							pId = pIdTemp;
							break;
						}
					}
					if( pItems.isAfterLast() ) {
						pId = Long.MAX_VALUE;
					}
					if( peopleCur.moveToNext() ) {
						cId = peopleCur.getLong(0);
					} else {
						cId = Long.MAX_VALUE;
					}
				}
			}
			peopleCur.close();
			pItems.close();
		}
		
		/**
		 * add is true for ids not yet stored and false for changed ones. Nothing is written when
		 * the name is empty or the contact has no phone number.
		 */
		public void Addupdate(boolean add,long id,Cursor cur,int version){
			ContentResolver resolver = context.getContentResolver();
			String name = cur.getString(1);
			// An update deletes every existing row for this id first, so phone numbers that were
			// removed, or a contact left without name or phone, do not linger.
			if(!add){
				Delete(id);
			}
			if(!TextUtils.isEmpty(name)){
				// Spaces are removed before the pinyin lookup, and the stored displayname keeps
				// them removed.
				name=name.replaceAll(" ", "");
				String namepy, nameT9;
				
				String[] rtArray = DumpContacts.getPinYinFromFile(name); 
				namepy = rtArray[0];
				nameT9 = rtArray[1];
				// The T9 column holds four space-separated keys: both strings from
				// getPinYinFromFile, then the T9 code of each.
				String t9 = namepy+' '+nameT9+' '+DumpContacts.toT9Code(namepy)+' '+DumpContacts.toT9Code(nameT9);

				ArrayList<String> phonelist=new ArrayList<String>();
				byte[] photo=null;
				int hasphone = cur.getInt(2);
				long photoID=cur.getLong(3);
				 
				if (hasphone > 0) {
					Cursor cphone = resolver.query(
							 ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							 new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
							 ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ " = "+id, null,null);
					while (cphone.moveToNext()) {
						String phone = cphone.getString(0);
						phone=PhoneNumberUtils.stripSeparators(phone);
						// Strips "+86", or only the "+" for other prefixes. For example, "+86
						// 123-4567" becomes "+861234567" after stripSeparators and then "1234567";
						// "+441234" becomes "441234".
						if(phone != null && phone.startsWith("+86") ){
							phone=phone.substring(3);
						} else if( phone != null && phone.startsWith("+") ){
							phone=phone.substring(1);
						}			
						phonelist.add(phone);
					}
					cphone.close();
					
					if (photoID >0 ) {
			            // PHOTO_ID is a Data row id, so the blob is read from that Data row.
			            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
			            Cursor  photoCursor = resolver.query(uri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
			            if(photoCursor.moveToFirst() && !photoCursor.isNull(0)){
			            	photo=photoCursor.getBlob(0);
			            }
						photoCursor.close();
			        }
					ContentValues newContact= new ContentValues();
					newContact.put("_id", id);
					newContact.put("displayname", name);
					newContact.put("namepy", namepy.toUpperCase());
					newContact.put("T9", t9);
					if(photo!=null)
						newContact.put("photo", photo);
					newContact.put("version", version);
					
					// The same ContentValues object is reused with only phonenumber replaced, so
					// each number becomes a row sharing _id, name, keys, photo and version.
					// Duplicate numbers give duplicate rows.
					for(String phone:phonelist){
						newContact.put("phonenumber", phone);
						ContactDbHelper.getInst(context).insert("contact",null, newContact);
					}
				}
			}
		}
		
		/**
		 * Removes every phone row stored under this id.
		 */
		public void Delete(long id){
			ContactDbHelper.getInst(context).delete("contact","_id="+id, null);
		}
		
		/**
		 * Same merge as dumpAndroidContacts, but keyed by raw contact _id; the version comes from
		 * column 2 of the same cursor, so no extra query per row is needed.
		 */
		public void dumpOMSContacts() {
			SQLiteDatabase db = ContactDbHelper.getInst(context);
			ContentResolver resolver = context.getContentResolver();
			String[] coloumns=new String[]{
					ContactsContract.RawContacts._ID,
					ContactsContract.RawContacts.CONTACT_ID,
					ContactsContract.RawContacts.VERSION
			};
			Cursor peopleCur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, coloumns, null, null,
					ContactsContract.RawContacts._ID + " ASC");
			String[] selColum=new String[]{"_id","version"};
			Cursor pItems=db.query("contact", selColum, "version>0", null, null, null, "_id ASC");
			long pId;
			long cId;
			if( pItems.moveToFirst() ) {	// first row
				pId = pItems.getLong(0);
			} else {
				// EOF
				pId = Long.MAX_VALUE;
			}
			if( peopleCur.moveToFirst() ) {	// first row
				cId = peopleCur.getLong(0);
			} else {
				// EOF
				cId = Long.MAX_VALUE;
			}
			while( cId != Long.MAX_VALUE || pId != Long.MAX_VALUE ) {
				if( cId < pId ) {
					int cVersion = peopleCur.getInt(2);
					AddupdateOMS(true,cId,peopleCur,cVersion);
					
					if( peopleCur.moveToNext() ) {
						cId = peopleCur.getLong(0);
					} else {
						cId = Long.MAX_VALUE;
					}
				} else if( cId > pId ) {
					Delete(pId);
					while( pItems.moveToNext() ) {
						long pIdTemp = pItems.getLong(0);
						if( pId != pIdTemp ) {
							pId = pIdTemp;
							break;
						}
					}
					if( pItems.isAfterLast() ) {
						pId = Long.MAX_VALUE;
					}
				} else if( cId == pId ) {
					int cVersion = peopleCur.getInt(2);
					int pVersion = pItems.getInt(1);
					if (cVersion!=pVersion){
						AddupdateOMS(false,cId,peopleCur,cVersion);	
					}
					
					while( pItems.moveToNext() ) {
						long pIdTemp = pItems.getLong(0);
						if( pId != pIdTemp ) {
							pId = pIdTemp;
							break;
						}
					}
					if( pItems.isAfterLast() ) {
						pId = Long.MAX_VALUE;
					}
					if( peopleCur.moveToNext() ) {
						cId = peopleCur.getLong(0);
					} else {
						cId = Long.MAX_VALUE;
					}
				}
			}
			peopleCur.close();
			pItems.close();
		}
		
		/**
		 * id is the raw contact id used as the stored _id. Column 1 of cur gives the aggregated
		 * contact id, which is used only to look up the name and photo.
		 */
		public void AddupdateOMS(boolean add,long id,Cursor cur,int version){
			ContentResolver resolver = context.getContentResolver();
			long contact_id=cur.getLong(1);
			if(!add){
				Delete(id);
			}
			ArrayList<String> phonelist=new ArrayList<String>();
			byte[] photo=null;
			String photouri=null;
			Cursor cphone = resolver.query(
					 ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					 new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
					 ContactsContract.Data.RAW_CONTACT_ID+ " = "+id, null,null);
			// A raw contact with no phone rows gets no rows; on update, the earlier Delete leaves
			// it absent.
			if (cphone.getCount()!=0) {
				while (cphone.moveToNext()) {
					String phone = cphone.getString(0);
					phone=PhoneNumberUtils.stripSeparators(phone);
					if(phone != null && phone.startsWith("+86") ){
						phone=phone.substring(3);
					} else if( phone != null && phone.startsWith("+") ){
						phone=phone.substring(1);
					}
					phonelist.add(phone);
				}
				// get name and photo			
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contact_id);
				String name=null;
				Cursor  photoCursor = resolver.query(uri, new String[] {ContactsContract.Contacts.PHOTO_ID,ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
				if(photoCursor.moveToFirst()){
					name=photoCursor.getString(1);
					if(name!=null)
						name=name.replaceAll(" ", "");
	    	        
					long photoID = photoCursor.getLong(0);
			        if(photoID >0){
			            uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
			            Cursor photoDataCursor = resolver.query(uri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
			            if(photoDataCursor.moveToFirst() && !photoDataCursor.isNull(0)) {
			            	photo=photoDataCursor.getBlob(0);
			            }
		    	        photoDataCursor.close();
		            } else {
						// Without a photo row id, fall back to the photo URI stored on the legacy People entry.
						Cursor c=resolver.query(Contacts.People.CONTENT_URI, new String[]{"photo_data"},"people._id ="+id,null,null);
						if (c.moveToFirst() && !c.isNull(0)){
			            	photouri = c.getString(0);
							if( !TextUtils.isEmpty(photouri) ) {
								// Reads the image file path (_data) and its orientation from the
								// row the stored URI points at.
								Cursor photoCur = resolver.query(Uri.parse(photouri), new String[] {"_data", "orientation"}, null, null, null);
								// An image that no longer exists leaves the cursor empty and the
								// contact without a photo.
								boolean found = photoCur.moveToFirst();
								int degrees=found ? photoCur.getInt(1) : 0;
								Bitmap bm=found ? DumpContacts.getThumbnail(photoCur.getString(0)) : null;
								// Rotates about the centre by the stored orientation so the saved
								// thumbnail is upright; the true flag filters the scaled result.
								if (degrees!=0&&bm!=null){
									Matrix m = new Matrix(); 
									m.setRotate(degrees, (float) bm.getWidth()/2, (float) bm.getHeight()/2);   
								    bm = Bitmap.createBitmap( 
								            bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
								}
								if(bm!=null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
									// Re-encodes the thumbnail as JPEG at quality 75 so it can be
									// stored as a blob like provider photos.
									bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
									photo = baos.toByteArray();
								}
								photoCur.close();
							}
						}
						c.close();					
			        }
				}
				photoCursor.close();
				
				// A null or empty name stores nothing, even when phone numbers were found.
				if(!TextUtils.isEmpty(name)){
					String namepy, nameT9; 
					String[] rtArray = DumpContacts.getPinYinFromFile(name); 
					namepy = rtArray[0];
					nameT9 = rtArray[1];
					String t9 = namepy+' '+nameT9+' '+DumpContacts.toT9Code(namepy)+' '+DumpContacts.toT9Code(nameT9);
					
					ContentValues newContact= new ContentValues();
					newContact.put("_id", id);
					newContact.put("displayname", name);
					newContact.put("namepy", namepy.toUpperCase());
					newContact.put("T9", t9);
					if(photo!=null)
						newContact.put("photo", photo);
					newContact.put("version", version);
					
					for(String phone:phonelist){
						newContact.put("phonenumber", phone);
						ContactDbHelper.getInst(context).insert("contact",null, newContact);
					}
				}
			}
			cphone.close();
		}
	}
	
	public DumpContactObserver(Context c,Handler handle) {
		super(handle);
		context = c;
	}
	
	/**
	 * Starts a dump only when preferences say the last one did not finish. Later calls return the
	 * existing instance and ignore their context argument.
	 */
	public static DumpContactObserver getInst(Context context) {
		if (dumpContactObserver==null){
			dumpContactObserver = new DumpContactObserver(context ,null);
			if(!dumpContactObserver.checkIfFinish()){
				dumpContactObserver.dump();
			}
		}
		return dumpContactObserver;
	}
	
	public boolean checkIfFinish(){
		TeleconferencePreferences.load(context);
		return TeleconferencePreferences.isDumpContactFinish();
	}
	
	@Override
	public void onChange(boolean bSelfChange) {
		super.onChange(bSelfChange);
		TeleconferencePreferences.load(context);
		TeleconferencePreferences.setDumpContactFinish(false);
		TeleconferencePreferences.save();
		dump();
	}
	
	/**
	 * A running thread is only marked dirty, so at most one thread started here writes the table,
	 * and any burst of changes costs one extra pass.
	 */
	public void dump() {
		if( dumpthread == null || !dumpthread.isAlive() ){
			dumpthread = new DumpThread();
			dumpthread.setPriority(Thread.MIN_PRIORITY);
			dumpthread.start();
		} else if (dumpthread.isAlive()){
			dumpthread.setDirty();
		}
			
	}	
}
