/*
 * Checks the database layer through the app's content provider under Robolectric: booked meetings
 * and their members in TeleGroupDao, per-type numbers in CorpContactPhonesDao,
 * replace-by-server-id in ConfNoticeDao, and closing of TeleconfDbHelper's static helper. Tests
 * write through a DAO and read back through the DAO or with raw provider queries, so stored column
 * values and state codes are checked as they sit in the tables.
 */
package com.telvatix.businesscall.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvatix.entity.ConfNotice;
import com.telvatix.entity.SelectContact;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider and its DAOs keep rows the way the jobs read them back. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a member with only a name and a number, the two fields the booking tests read back.
	 */
	private static SelectContact member(String name, String num) {
		SelectContact c = SelectContact.createSelectContact();
		c.setName(name);
		c.setNum(num);
		return c;
	}

	@Test
	public void bookingMembersComeBackByMeetid() {
		ArrayList<SelectContact> members = new ArrayList<SelectContact>();
		members.add(member("张三", "13800000001"));
		members.add(member("李四", "13800000002"));
		TeleGroupDao dao = new TeleGroupDao(context);
		// Both meetings share one member list, so deleting m1 must leave m2's two rows untouched.
		dao.insert("m1", "周会", System.currentTimeMillis() + 3600000, members);
		dao.insert("m2", "其他", System.currentTimeMillis() + 3600000, members);

		ArrayList<SelectContact> back = dao.query_by_meetid("m1");
		assertEquals(2, back.size());
		// Index 1 is the second member added, so rows come back in insertion order.
		assertEquals("李四", back.get(1).getName());
		assertEquals("13800000002", back.get(1).getNum());

		dao.delete_meetid("m1");
		assertEquals(0, dao.query_by_meetid("m1").size());
		assertEquals(2, dao.query_by_meetid("m2").size());
	}

	@Test
	public void pastBookingsAreConvenedButCancelledOnesStay() {
		ArrayList<SelectContact> members = new ArrayList<SelectContact>();
		members.add(member("张三", "13800000001"));
		TeleGroupDao dao = new TeleGroupDao(context);
		// A start time of 1000 ms after the epoch is long past, so both bookings are due when the
		// state update runs.
		dao.insert("m3", "旧会", 1000L, members);
		dao.insert("m4", "已取消", 1000L, members);
		ContentValues cancelled = new ContentValues();
		cancelled.put(TeleGroupDao.COLUMN_MEETSTATE, TeleGroupDao.COLUMN_MEETSTATE_CANCEL);
		// m4 is marked cancelled through the provider directly, before the DAO's two update
		// methods run.
		context.getContentResolver().update(TeleconfProviders.TELE_GROUP_CONTENT_URI, cancelled, "meetid=?", new String[] { "m4" });
		dao.update_meetingState();
		dao.update_meetingType();
		Cursor c = context.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI,
				new String[] { "meet_state", "meetType" }, "meetid in (?, ?)", new String[] { "m3", "m4" }, "meetid");
		// Sorted by meetid, so the first row is m3 and the second m4.
		c.moveToFirst();
		// m3 must read state 1 and type 0; m4, the cancelled one, must read state 2 and type 1.
		assertEquals("1 0", c.getInt(0) + " " + c.getString(1));
		c.moveToNext();
		assertEquals("2 1", c.getInt(0) + " " + c.getString(1));
		c.close();
	}

	@Test
	public void putPhoneChangesOnlyTheNumberOfItsType() {
		CorpContactPhonesDao dao = new CorpContactPhonesDao(context);
		dao.putPhone("101", "13800000001", CorpContactPhonesDao.NUM_TYPE_MOBILE);
		dao.putPhone("101", "02100000001", CorpContactPhonesDao.NUM_TYPE_WORK);
		dao.putPhone("101", "13800000009", CorpContactPhonesDao.NUM_TYPE_MOBILE);
		// Keyed by number type: the third call replaced the mobile entry and left the work entry
		// as it was.
		assertEquals("{1=13800000009, 2=02100000001}", dao.getContactPhones("101").toString());
	}

	@Test
	public void closingTheSharedHelperAtZeroClosesTheDatabase() {
		// close is called on the static dbhelper until it becomes null; only then must the
		// database handle taken earlier report closed.
		SQLiteDatabase db = TeleconfDbHelper.getWritableInst(context);
		while (TeleconfDbHelper.dbhelper != null)
			TeleconfDbHelper.dbhelper.close();
		assertFalse(db.isOpen());
	}

	@Test
	public void noticePutReplacesTheRowOfItsServerId() {
		ConfNoticeDao dao = new ConfNoticeDao(context);
		ConfNotice n = new ConfNotice();
		n.setServer_id("n1");
		n.setNotice("明天十点开会");
		n.setDate(1000L);
		dao.put(n);
		n.setNotice("改为十一点");
		n.setDate(2000L);
		// Same server id put twice: the second put replaces the first row instead of adding
		// another.
		dao.put(n);

		ConfNotice back = dao.query_by_sid("n1");
		assertEquals("改为十一点", back.getNotice());
		assertEquals(2000L, back.getDate());
		// An unknown server id gives null, not an empty notice.
		assertNull(dao.query_by_sid("n2"));
	}
}
