/*
 * Stand-in for the host phone's contacts provider (ContactsContract, authority
 * "com.android.contacts", plus the legacy "contacts" authority's people table), which nothing
 * serves under Robolectric. It keeps its rows in an in-memory SQLite database and starts empty:
 * rows are made through insert, the way an app adds a contact (a RawContacts row, then Data rows
 * with the StructuredName and Phone mimetypes). There is no aggregation: each raw contact is its
 * own contact, so contact_id equals the raw contact's _id.
 *
 * Served:
 *   contacts, contacts/#          query (_id, display_name, has_phone_number, photo_id), delete
 *   contacts/#/photo              query (data15), as openContactPhotoInputStream reads it
 *   raw_contacts, raw_contacts/#  query (_id, contact_id, version, display_name), insert, update, delete
 *   data, data/#                  query (data columns + contact_id, display_name), insert, update, delete
 *   data/phones, data/phones/#    query, the Phone rows only
 *   content://contacts/people query (_id, photo_data always null), for "people._id=N"
 * A raw contact's version goes up whenever it or its data changes. Every change notifies
 * Contacts.CONTENT_URI, RawContacts.CONTENT_URI and Data.CONTENT_URI (once per applyBatch).
 */
package stubs.android;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

	/** The pre-ContactsContract authority; DumpContactObserver's "OM" branch reads its people table. */
	public static final String LEGACY_AUTHORITY = "contacts";

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, RAW = 4, RAW_ID = 5,
			DATA = 6, DATA_ID = 7, PHONES = 8, PHONE_ID = 9, PEOPLE = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE_ID);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(LEGACY_AUTHORITY, "people", PEOPLE);
	}

	private static final String NAME_TYPE = "'" + StructuredName.CONTENT_ITEM_TYPE + "'";
	private static final String PHONE_TYPE = "'" + Phone.CONTENT_ITEM_TYPE + "'";
	private static final String PHOTO_TYPE = "'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

	private static ContactsProvider installed;
	private SQLiteOpenHelper helper;
	private int batchDepth;
	private boolean changed;

	/** Registers a fresh, empty provider (closing the one registered before) under the contacts authority (and the legacy one). */
	public static ContactsProvider install() {
		if (installed != null)
			installed.shutdown();
		installed = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ShadowContentResolver.registerProviderInternal(LEGACY_AUTHORITY, installed);
		return installed;
	}

	/**
	 * Adds a contact the way an app does: one applyBatch with a RawContacts insert, a
	 * StructuredName Data row and one Phone Data row (TYPE_MOBILE) per number. Returns the
	 * contact id (equal to the raw contact id).
	 */
	public static long add(ContentResolver cr, String name, String... phones) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String phone : phones) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		try {
			ContentProviderResult[] r = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			return ContentUris.parseId(r[0].uri);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
						+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
						+ " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
				db.execSQL("CREATE VIEW v_raw AS SELECT r._id AS _id, r._id AS contact_id, version,"
						+ " account_name, account_type, (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id"
						+ " AND d.mimetype = " + NAME_TYPE + " ORDER BY d._id LIMIT 1) AS display_name"
						+ " FROM raw_contacts r");
				db.execSQL("CREATE VIEW v_contacts AS SELECT _id, display_name,"
						+ " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = "
						+ PHONE_TYPE + ") AS has_phone_number,"
						+ " (SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = "
						+ PHOTO_TYPE + " AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1) AS photo_id"
						+ " FROM v_raw r");
				db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id,"
						+ " r.display_name AS display_name FROM data d JOIN v_raw r ON d.raw_contact_id = r._id");
				db.execSQL("CREATE VIEW people AS SELECT _id, NULL AS photo_data FROM raw_contacts");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONTACT_ID:
			qb.appendWhere("_id = " + ContentUris.parseId(uri));
		case CONTACTS:
			qb.setTables("v_contacts");
			break;
		case CONTACT_PHOTO:
			qb.setTables("v_data");
			qb.appendWhere("_id = (SELECT photo_id FROM v_contacts WHERE _id = " + uri.getPathSegments().get(1) + ")");
			break;
		case RAW_ID:
			qb.appendWhere("_id = " + ContentUris.parseId(uri));
		case RAW:
			qb.setTables("v_raw");
			break;
		case DATA_ID:
			qb.appendWhere("_id = " + ContentUris.parseId(uri));
		case DATA:
			qb.setTables("v_data");
			break;
		case PHONE_ID:
			qb.appendWhere("_id = " + ContentUris.parseId(uri) + " AND ");
		case PHONES:
			qb.setTables("v_data");
			qb.appendWhere("mimetype = " + PHONE_TYPE);
			break;
		case PEOPLE:
			qb.setTables("people");
			break;
		default:
			throw new IllegalArgumentException("ContactsProvider stand-in does not serve " + uri);
		}
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** Closes the database; install() does it for the previous test's provider. */
	@Override
	public void shutdown() {
		helper.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW:
			result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, v));
			break;
		case DATA:
			if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))
					&& v.getAsString(StructuredName.DISPLAY_NAME) == null) {
				// As the real provider does, a name given only in parts gets a display name.
				String joined = (nz(v.getAsString(StructuredName.GIVEN_NAME)) + " "
						+ nz(v.getAsString(StructuredName.FAMILY_NAME))).trim();
				v.put(StructuredName.DISPLAY_NAME, joined.length() == 0 ? null : joined);
			}
			result = ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, v));
			bumpVersion(db, "_id = " + v.getAsLong(Data.RAW_CONTACT_ID));
			break;
		default:
			throw new IllegalArgumentException("ContactsProvider stand-in cannot insert into " + uri);
		}
		changed();
		return result;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int n;
		switch (MATCHER.match(uri)) {
		case RAW:
		case RAW_ID:
			String rawWhere = where(uri, RAW_ID, selection);
			n = db.update("raw_contacts", values, rawWhere, selectionArgs);
			bumpVersion(db, rawWhere, selectionArgs);
			break;
		case DATA:
		case DATA_ID:
			String dataWhere = where(uri, DATA_ID, selection);
			// Versions are bumped first: the update may change the rows the selection picks.
			bumpVersion(db, "_id IN (SELECT raw_contact_id FROM data WHERE " + dataWhere + ")", selectionArgs);
			n = db.update("data", values, dataWhere, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("ContactsProvider stand-in cannot update " + uri);
		}
		if (n > 0)
			changed();
		return n;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int n;
		switch (MATCHER.match(uri)) {
		case CONTACT_ID:
		case RAW:
		case RAW_ID:
			// Raw contacts go at once with their data (the real provider first marks them deleted).
			String rawWhere = where(uri, MATCHER.match(uri), selection);
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + rawWhere + ")", selectionArgs);
			n = db.delete("raw_contacts", rawWhere, selectionArgs);
			break;
		case DATA:
		case DATA_ID:
			String dataWhere = where(uri, DATA_ID, selection);
			bumpVersion(db, "_id IN (SELECT raw_contact_id FROM data WHERE " + dataWhere + ")", selectionArgs);
			n = db.delete("data", dataWhere, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("ContactsProvider stand-in cannot delete " + uri);
		}
		if (n > 0)
			changed();
		return n;
	}

	/** Applies the batch, then notifies once. */
	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		batchDepth++;
		try {
			return super.applyBatch(operations);
		} finally {
			if (--batchDepth == 0 && changed)
				changed();
		}
	}

	private void changed() {
		changed = true;
		if (batchDepth > 0)
			return;
		changed = false;
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(Contacts.CONTENT_URI, null);
		cr.notifyChange(RawContacts.CONTENT_URI, null);
		cr.notifyChange(Data.CONTENT_URI, null);
	}

	private static void bumpVersion(SQLiteDatabase db, String where, String... args) {
		db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + where, args == null ? new String[0] : args);
	}

	/** The WHERE for uri: its _id when it matches idMatch, AND-ed with the caller's selection. */
	private static String where(Uri uri, int idMatch, String selection) {
		String w = MATCHER.match(uri) == idMatch ? "_id = " + ContentUris.parseId(uri) : null;
		if (TextUtils.isEmpty(selection))
			return w == null ? "1" : w;
		return w == null ? "(" + selection + ")" : w + " AND (" + selection + ")";
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
