/*
 * Static helpers used by the app's screens: wiping local account data, showing a toast with a
 * custom layout, comparing version names, building the contact and recent lists, checking
 * connectivity, downloading the corporate contact list page by page and turning a request result
 * code into user feedback. Both list builders read several sources and turn each row into an
 * entity object. They sort and deduplicate those objects in Java collections, then copy them into
 * a MatrixCursor, so the returned cursor holds its own rows after the source cursors are closed.
 * The contact list marks device contacts and the extra rows it adds with
 * ConstDefine.CORP_CONTACT_LOCAL.
 */
package com.telvatix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.businesscall.LoginActivity;
import com.telvatix.businesscall.R;
import com.telvatix.businesscall.database.ContactDbHelper;
import com.telvatix.businesscall.database.TeleconfDbHelper;
import com.telvatix.businesscall.database.TeleconfProviders;
import com.telvatix.businesscall.service.AutoDumpService;
import com.telvatix.common.http.ReturnCode;
import com.telvatix.common.http.task.CorpContactTask;
import com.telvatix.entity.Recent;
import com.telvatix.entity.SelectContact;
import com.telvatix.preferences.BasePreferences;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.push.PushService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ActivityUtil {
	/**
	 * 清除本地数据
	 * @param mContext
	 */
	public static void clearData(Context mContext) {
		// Both background services are stopped before the app database and the two preference
		// stores are cleared; commit() writes synchronously, so the cleared default preferences
		// are stored by the time this returns.
		mContext.stopService(new Intent(mContext, AutoDumpService.class));
		mContext.stopService(new Intent(mContext, PushService.class));
		
		TeleconfDbHelper.clearData(TeleconfDbHelper.getWritableInst(mContext));
		
		// 清空ECP登录信息
		BasePreferences.clear();
		
		// 清空业务层登录信息
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
	}
	
	/**
	 * 消息提示框
	 * @param mContext
	 * @param remindResId
	 * @param durationType
	 * @param gravity
	 * @param xOffset
	 * @param yOffset
	 */
	public static void showToast(Context mContext, int remindResId, int durationType,
			int gravity, int xOffset, int yOffset) {
		
		// The layout is inflated without a parent and given to a new Toast as its view, so the
		// text, duration, gravity and x/y offsets passed in fully decide what is shown and where.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cusToastView = inflater.inflate(R.layout.custom_toast, null);
		TextView cusToastTip = (TextView) cusToastView.findViewById(R.id.cus_toast_tip);
		cusToastTip.setText(remindResId);
		
		Toast cusToast = new Toast(mContext);
		cusToast.setGravity(gravity, xOffset, yOffset);
		cusToast.setDuration(durationType);
		cusToast.setView(cusToastView);
		cusToast.show();
	}
	
	/**
	 * Same as the resource-id overload but shows the string as given; checkReturnCode uses it for
	 * messages sent back by the server.
	 */
	public static void showToast(Context mContext, String remindStr, int durationType,
			int gravity, int xOffset, int yOffset) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cusToastView = inflater.inflate(R.layout.custom_toast, null);
		TextView cusToastTip = (TextView) cusToastView.findViewById(R.id.cus_toast_tip);
		cusToastTip.setText(remindStr);
		
		Toast cusToast = new Toast(mContext);
		cusToast.setGravity(gravity, xOffset, yOffset);
		cusToast.setDuration(durationType);
		cusToast.setView(cusToastView);
		cusToast.show();
	}
	
	/**
	 * Compares two version names part by part, numbers by value, so "1.10" is newer than "1.9".
	 * A missing part counts as "0".
	 */
	public static int compareVersion(String a, String b) {
		// Versions are split on dots and the loop runs to the longer length; only the sign of the
		// result matters, since it is the length difference or String.compareTo value of the first
		// differing part.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Two all-digit parts of different length compare by length, because a longer number
			// is larger: "10" vs "9" gives 2 - 1 = 1. Otherwise the parts compare as text, which
			// for equal-length digits matches numeric order ("3" vs "7" gives -4) and also handles
			// non-numeric parts. "2.0" vs "2" compares "0" with the filled-in "0" and returns 0.
			int c = p.matches("\\d+") && q.matches("\\d+") && p.length() != q.length()
					? p.length() - q.length() : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
	/**
	 * 获取联系人信息
	 * @param mContext
	 * @param queryStr
	 * @return
	 */
	public static Cursor getContactCursor(Context mContext, String queryStr) {
		Cursor corpcur, conCur;
		
		// Corporate contacts come from the app database and device contacts from ContactDbHelper's
		// database; the two results are merged, deduplicated and copied by DuplicateRemovalCursor.
		SQLiteDatabase db = TeleconfDbHelper.getReadableInst(mContext);
		SQLiteDatabase contdb = ContactDbHelper.getInst(mContext);
		
		String corpsql, consql;
		String[] corpArgs = null;
		String[] conArgs = null;
		// An empty or null query lists every contact ordered by pinyin name; otherwise the text is
		// matched as a substring of the T9 key, the name or the number.
		if (TextUtils.isEmpty(queryStr)) {
			corpsql = "SELECT corp_contact._id, "
					+ "corp_contact.displayname,"
					+ "corp_contact.namepy, "
					+ "corp_contact.T9,"
					+ "corp_contact.mobile,"
					+ "corp_contact.server_id,"
					+ "corp_contact.usertype FROM "
					+ "corp_contact"
					+ " ORDER BY "
					+ "corp_contact.namepy ASC";

			consql = "SELECT contact._id, "
					+ "contact.displayname, "
					+ "contact.namepy,"
					+ "contact.T9, "
					+ "contact.phonenumber FROM "
					+ "contact ORDER BY "
					+ "contact.namepy ASC";
		} else {
			// 查询条件以参数绑定方式传入
			String likeStr = "%" + queryStr + "%";
			// The query is wrapped in % wildcards, so "138" becomes "%138%", and the same value is
			// bound once for each of the three placeholders.
			corpsql = "SELECT corp_contact._id, "
					+ "corp_contact.displayname,"
					+ "corp_contact.namepy, "
					+ "corp_contact.T9,"
					+ "corp_contact.mobile,"
					+ "corp_contact.server_id,"
					+ "corp_contact.usertype FROM "
					+ "corp_contact WHERE ("
					+ "corp_contact.T9 LIKE ?"
					+ " OR "
					+ "corp_contact.displayname LIKE ?"
					+ " OR "
					+ "corp_contact.mobile LIKE ?)"
					+ " ORDER BY "
					+ "corp_contact.namepy ASC";
			corpArgs = new String[] { likeStr, likeStr, likeStr };

			// Device contacts have only five columns against the corporate seven;
			// DuplicateRemovalCursor fills in the missing user type.
			consql = "SELECT contact._id, "
					+ "contact.displayname, "
					+ "contact.namepy,"
					+ "contact.T9, "
					+ "contact.phonenumber" + " FROM "
					+ "contact"
					+ " WHERE "
					+ "contact.T9 LIKE ?"
					+ " OR "
					+ "contact.phonenumber LIKE ?"
					+ " OR "
					+ "contact.displayname LIKE ?"
					+ " ORDER BY "
					+ "contact.namepy ASC";
			conArgs = new String[] { likeStr, likeStr, likeStr };
		}

		corpcur = db.rawQuery(corpsql, corpArgs);
		conCur = contdb.rawQuery(consql, conArgs);

		MergeCursor cu = new MergeCursor(new Cursor[] { corpcur, conCur });
		// The corporate cursor's seven column names become the output columns for every row,
		// including device contacts.
		Cursor cursor = DuplicateRemovalCursor(cu, corpcur.getColumnNames(),
				queryStr);

		corpcur.close();
		conCur.close();
		
		return cursor;
	}
	
	/**
	 * Reads every row of cu into a TreeSet of SelectContact, so rows that SelectContact's ordering
	 * treats as equal are kept once and the output follows that order. It then closes cu and
	 * builds the result cursor. Columns are read by position: id, name, pinyin, T9, number, then
	 * server id and user type.
	 */
	public static Cursor DuplicateRemovalCursor(Cursor cu, String[] column, String queryStr) {
		SelectContact contact;
		Set<SelectContact> contactlist = new TreeSet<SelectContact>();
		while (cu.moveToNext()) {
			contact = new SelectContact();
			contact.setContactId(cu.getInt(0));
			contact.setName(cu.getString(1));
			contact.setNamepy(cu.getString(2));
			contact.setT9(cu.getString(3));
			contact.setNum(cu.getString(4));
			// A MergeCursor reports the column count of the source cursor it is currently on, so a
			// five-column device contact row has no server id or user type and is marked local.
			if (cu.getColumnCount() > 5) {
				contact.setCorpContactSid(cu.getString(5));
				contact.setUserType(cu.getString(6));
			} else {
				contact.setUserType(ConstDefine.CORP_CONTACT_LOCAL);
			}

			contactlist.add(contact);
		}
		cu.close();
		MatrixCursor matrix = new MatrixCursor(column);

		// With no query, a fixed row with id 0, labelled for recent contacts, is put ahead of the
		// sorted contacts.
		if (TextUtils.isEmpty(queryStr)) {
			Object[] values = { 0, "最近联系人", "", "", null, "",
					ConstDefine.CORP_CONTACT_LOCAL };
			matrix.addRow(values);
		}

		Iterator<SelectContact> it = contactlist.iterator();
		while (it.hasNext()) {
			SelectContact c = it.next();
			Object[] values = { c.getContactId(), c.getName(), c.getNamepy(),
					c.getT9(), c.getNum(), c.getCorpContactSid(),
					c.getUserType() };
			matrix.addRow(values);
		}

		// A query of more than four characters that is all digits adds a last row with id 1 whose
		// name and number are the query. "13800" gets this row, while "1380" and "138a0" do not;
		// matches() requires the whole string to be digits.
		if (!TextUtils.isEmpty(queryStr) && (queryStr.length() > 4)) {
			Pattern pattern = Pattern.compile("[0-9]*");
			if (pattern.matcher(queryStr).matches()) {
				Object[] values = { 1, queryStr, "", "", queryStr, "",
						ConstDefine.CORP_CONTACT_LOCAL };
				matrix.addRow(values);
			}
		}

		return matrix;
	}
	
    /**
     * 获取最近通话记录，包含系统通话记录和fzcall通话记录
     * @param context 应用程序上下文
     * @return
     */
	public static Cursor getRecentCursor(Context context) {
		Cursor cur;

		// Rows are gathered in three passes. First come up to 80 system call log entries (type 1),
		// then app call rows with meetType 2 (type 2, calltype 2), then meeting rows with meetType
		// 0 (type 0), which carry a meeting id instead of a number.
		List<Recent> recentlist = new ArrayList<Recent>();
		Recent recent;
		
		String[] projection = { Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls._ID};

		// The LIMIT clause is appended to the sort order because this query() form has no separate
		// limit argument.
		cur = context.getContentResolver().query(Calls.CONTENT_URI, projection, null, null,Calls.DEFAULT_SORT_ORDER + " limit 80");
		while (cur.moveToNext()) {
			recent = new Recent();

			recent.setName(cur.getString(0));
			recent.setNum(cur.getString(1));
			recent.setCalltype(cur.getInt(2));
			recent.setDate(cur.getLong(3));
			recent.setType(1);
			recent.setId(cur.getInt(4));

			recentlist.add(recent);
		}
		cur.close();

		String[] grp = { "username", "phonenumber",
				"meetType", "datetime", BaseColumns._ID };
		
		cur = context.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, grp, "meetType=2", null, "datetime DESC");

		while (cur.moveToNext()) {
			recent = new Recent();

			recent.setName(cur.getString(0));
			recent.setNum(cur.getString(1));
			recent.setCalltype(2);
			recent.setDate(cur.getLong(3));
			recent.setType(2);
			recent.setId(cur.getInt(4));

			recentlist.add(recent);
		}
		cur.close();
		Collections.sort(recentlist);
		
		// Copying the sorted list through a LinkedHashSet drops entries that are equal by Recent's
		// equals and hashCode, keeping the first in sorted order. This happens before meeting rows
		// are added, so meetings are not deduplicated by it.
		LinkedHashSet<Recent> hs = new LinkedHashSet<Recent>(recentlist);
		recentlist.clear();
		recentlist.addAll(hs);
		
		String[] grp1 = { "groupname", "desc", "meetType",
				"datetime", "meetid", BaseColumns._ID };
		
		// 选择条件中拼接 GROUP BY，按会议号去重
		cur = context.getContentResolver().query(TeleconfProviders.TELE_GROUP_CONTENT_URI, grp1, "meetType=0) GROUP BY (meetid", null, "datetime DESC");

		while (cur.moveToNext()) {
			recent = new Recent();

			recent.setName(cur.getString(0));
			recent.setCalltype(2);
			recent.setDate(cur.getLong(3));
			recent.setType(0);
			recent.setMeetingSid(cur.getString(4));
			recent.setId(cur.getInt(5));

			recentlist.add(recent);
		}
		cur.close();
		
		// Sorting again places the meeting rows among the call rows by Recent's ordering.
		Collections.sort(recentlist);
		
		String[] original = { Calls.CACHED_NAME, Calls.NUMBER, "calltype", Calls.DATE, "type", "meetid", BaseColumns._ID};

		MatrixCursor matrix = new MatrixCursor(original);
		// A fixed contact-list entry with type 0 and id 0 always comes first, ahead of the sorted
		// records.
		Object[] values = { "通讯录", "", 1,0, 0, null, 0 };
		matrix.addRow(values);

		Iterator<Recent> it = recentlist.iterator();
		while (it.hasNext()) {
			Recent c = it.next();
			Object[] fixvalues = { c.getName(), c.getNum(), c.getCalltype(),
					c.getDate(), c.getType(), c.getMeetingSid(), c.getId() };
			matrix.addRow(fixvalues);
		}
		return matrix;
	}
	
	/**
	 * 判断网络是否已连接
	 * @param mContext
	 * @return
	 */
	public static boolean checkNetworkInfo(Context mContext) {
		ConnectivityManager conMan = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile 3G Data Network (none on a device without a mobile radio)
		State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		// wifi
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		// A network counts as available when mobile or Wi-Fi is connected or still connecting; an
		// interface the device lacks leaves its state null, which matches neither test.
		if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
			return true;
		} else
			return wifi == State.CONNECTED || wifi == State.CONNECTING;
	}
	
	/**
	 * Downloads the corporate contact list in pages. Each CorpContactTask starts at anchor, and
	 * while its result says more pages remain, the method calls itself with the anchor read back
	 * from TeleconferencePreferences. The refresh time is saved only after the last page succeeds.
	 * The first non-success code is returned at once, leaving the refresh time unchanged, and each
	 * extra page adds one level of recursion.
	 */
	public static int doGetCorpContact(Context mContext, long anchor, boolean isChangeCorp) {
		CorpContactTask task = new CorpContactTask(mContext, anchor, isChangeCorp);
		int iRet = task.execute();
		if (iRet == ReturnCode.success) {
			boolean hasMore = (Boolean) (task.getResult());
			if (hasMore)
				iRet = doGetCorpContact(mContext, TeleconferencePreferences.getCorpContactAnchor(), isChangeCorp);
			else {
				TeleconferencePreferences.setRefreshContactTime(System.currentTimeMillis());
				TeleconferencePreferences.save();
			}
		}
		
		return iRet;
	}
	
	/**
	 * A non-empty server message takes priority over every code; otherwise the code picks a fixed
	 * string resource, and any code not listed gets a generic failure text.
	 */
	public static void checkReturnCode(Context ctx, int code, String msg) {
		if (!TextUtils.isEmpty(msg)){
			showToast(ctx, msg, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
		}else if(code == ReturnCode.network_error) {
			showToast(ctx, R.string.str_check_network_link, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
		} else if(code == ConstDefine.NETWORK_ERROR) {
			showToast(ctx, R.string.str_server_error, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
		} else if(code == ReturnCode.username_pass_error) {
			showToast(ctx, R.string.str_account_pwd_error, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
			// A wrong account or password clears the saved login flag, closes the current activity
			// if ctx is one and opens LoginActivity; FLAG_ACTIVITY_NEW_TASK lets this start from a
			// non-activity context.
			TeleconferencePreferences.load(ctx);
			TeleconferencePreferences.setHasLogin(false);
			TeleconferencePreferences.save();
			if (ctx instanceof Activity) {
				((Activity) ctx).finish();
				((Activity) ctx).moveTaskToBack(true);
			} 
			ctx.startActivity(new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if(code == ReturnCode.receive_timeout) {
			showToast(ctx, R.string.str_network_instable, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
		}else{
			Toast.makeText(ctx, "操作失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}
}
