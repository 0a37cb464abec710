/*
 * Adds typed getters and setters for the signed-in account, contact-sync state and feature flags,
 * all using the settings and editor opened by BasePreferences.load. Setters only stage values, so
 * callers must call save afterwards for them to persist. Username and password pass through Base64
 * on the way in and out, and usrinfoIsEmpty treats the user as missing when either comes back
 * empty. Most flags default to false, but dumpcontactfinish, only_mobile_conference and show_guide
 * default to true, and the notice cursor defaults to null.
 */
package com.telvatix.preferences;

import android.text.TextUtils;

import com.telvatix.util.Base64;

public class TeleconferencePreferences extends BasePreferences {

	private static final String NAME = "name";
	private static final String PHONE = "phone";
	private static final String COMPANY_ID = "companyId";
	private static final String UID_PROP = "uid";
	/**
	 * UserPreferences uses the same key string and both read the one file opened by load, so the
	 * two classes share this value.
	 */
	private static final String MY_DEPART_SID = "my_depart_sid";

	public static String getName() {
		return settings.getString(NAME, "");
	}

	public static void setName(String name) {
		editor.putString(NAME, name);
	}

	public static String getPhone() {
		return settings.getString(PHONE, "");
	}

	public static void setPhone(String phone) {
		editor.putString(PHONE, phone);
	}

	public static String getCompanyId() {
		return settings.getString(COMPANY_ID, "");
	}

	public static void setCompanyId(String companyId) {
		editor.putString(COMPANY_ID, companyId);
	}

	public static String getUid() {
		return settings.getString(UID_PROP, "");
	}

	public static void setUid(String uid) {
		editor.putString(UID_PROP, uid);
	}

	public static String getMyDepartSid() {
		return settings.getString(MY_DEPART_SID, "");
	}

	public static void setMyDepartSid(String myDepartSid) {
		editor.putString(MY_DEPART_SID, myDepartSid);
	}

	/**
	 * Holds whatever time the caller passes in; unlike the version-check time, it is not taken
	 * from the clock here.
	 */
	private static String REFRESH_CONTACT_TIME = "refreshContactTime";// 上次刷新通讯录时间

	public static long getRefreshContactTime() {
		return settings.getLong(REFRESH_CONTACT_TIME, 0);
	}

	public static void setRefreshContactTime(long datetime) {
		editor.putLong(REFRESH_CONTACT_TIME, datetime);
	}

	private static final String Version_check_time = "version_check_time";

	public static long getVersionCheckTime() {
		return settings.getLong(Version_check_time, 0);
	}

	/**
	 * Stamps the current time in milliseconds, so a caller can compare it against
	 * System.currentTimeMillis later.
	 */
	public static void setVersionCheckTime() {
		editor.putLong(Version_check_time, System.currentTimeMillis());
	}

	private static final String HASLOGIN = "hasLogin";

	public static void setHasLogin(boolean hasLogin) {
		editor.putBoolean(HASLOGIN, hasLogin);
	}

	public static boolean isHasLogin() {
		return settings.getBoolean(HASLOGIN, false);
	}

	/**
	 * Goes through the decoding getters, so an absent or empty stored string counts as empty.
	 */
	public static boolean usrinfoIsEmpty() {
		return TextUtils.isEmpty(getUsername())
				|| TextUtils.isEmpty(getPassword());
	}

	private static final String USERNAME_PROP = "username";

	public static String getUsername() {
		String defaultValue = new String(Base64.encode("".getBytes()));
		String enStr = settings.getString(USERNAME_PROP, defaultValue);

		// An empty stored string returns "" directly, without calling decode.
		if (TextUtils.isEmpty(enStr)) {
			return "";
		} else {
			return new String(Base64.decode(enStr));
		}
	}

	public static void setUsername(String username) {
		// getBytes uses the platform default charset, as does the String built when decoding, so
		// both directions must agree; a null username throws.
		editor.putString(USERNAME_PROP, new String(Base64.encode(username.getBytes())));
	}

	private static final String PASSWORD_PROP = "password";

	public static String getPassword() {
		String defaultValue = new String(Base64.encode("".getBytes()));
		String enStr = settings.getString(PASSWORD_PROP, defaultValue);

		if (TextUtils.isEmpty(enStr)) {
			return "";
		} else {
			return new String(Base64.decode(enStr));
		}
	}

	public static void setPassword(String password) {
		// Same encoding path as setUsername; a null password throws.
		editor.putString(PASSWORD_PROP, new String(Base64.encode(password.getBytes())));
	}

	private static final String IMPORT_CONTACT_PROP = "importContact";

	public static boolean getImportContact() {
		return settings.getBoolean(IMPORT_CONTACT_PROP, false);
	}

	public static void setImportContact(boolean value) {
		editor.putBoolean(IMPORT_CONTACT_PROP, value);
	}

	private static final String CONTACT_FULLNAME_FILTER_PROP = "contactFullname";

	public static boolean getFullnameFilter() {
		return settings.getBoolean(CONTACT_FULLNAME_FILTER_PROP, false);
	}

	public static void setFullnameFilter(boolean value) {
		editor.putBoolean(CONTACT_FULLNAME_FILTER_PROP, value);
	}

	private static final String DUMP_CONTACT_FINISH = "dumpcontactfinish";

	public static boolean isDumpContactFinish() {
		// Defaults to true, so before anything has been recorded it reads as finished.
		return settings.getBoolean(DUMP_CONTACT_FINISH, true);
	}

	public static void setDumpContactFinish(boolean finish) {
		editor.putBoolean(DUMP_CONTACT_FINISH, finish);
	}

	private static final String HASPUT = "hasPut";

	public static void setHasPut(boolean b) {
		editor.putBoolean(HASPUT, b);
	}

	public static boolean isHasPut() {
		return settings.getBoolean(HASPUT, false);
	}

	private static final String SyncCycle = "SyncCycle";

	public static String getSyncCycle() {
		// Defaults to the string "week" when never set.
		return settings.getString(SyncCycle, "week");
	}

	public static void setSyncCycle(String syncCycle) {
		editor.putString(SyncCycle, syncCycle);
	}

	private static final String CORP_SORT_RULE = "sort_rule";

	public static int getCorpSortRule() {
		return settings.getInt(CORP_SORT_RULE, 0);
	}

	public static void setCorpSortRule(int rule) {
		editor.putInt(CORP_SORT_RULE, rule);
	}

	private static final String ECP_STATE = "ecpstate";

	public static void setEcpState(int ecpState) {
		editor.putInt(ECP_STATE, ecpState);
	}

	public static int GetEcpState() {
		return settings.getInt(ECP_STATE, 0);
	}

	private static final String ONLY_MOBILE_CONFERENCE = "only_mobile_conference";

	public static void setOnlyMobileConference(boolean isOnlyMobile) {
		editor.putBoolean(ONLY_MOBILE_CONFERENCE, isOnlyMobile);
	}

	public static boolean isOnlyMobileConference() {
		// Defaults to true when never set.
		return settings.getBoolean(ONLY_MOBILE_CONFERENCE, true);
	}
	
	private static final String SHOW_GUIDE = "show_guide";

	public static void setShowGuide(boolean isShowGuide) {
		editor.putBoolean(SHOW_GUIDE, isShowGuide);
	}

	public static boolean isShowGuide() {
		return settings.getBoolean(SHOW_GUIDE, true);
	}
	
	/**
	 * UserPreferences uses the same key, so setCompanyName in either class overwrites the value
	 * the other reads.
	 */
	private static final String COMPANYNAME_PROP = "companyname";
	/**
	 * 设置公司名
	 * @param companyName
	 */
	public static void setCompanyName(String companyName) {
		editor.putString(COMPANYNAME_PROP, companyName);
	}
	/**
	 * 获取公司名
	 */
	public static String getCompanyName() {
		return settings.getString(COMPANYNAME_PROP, "");
	}

	/**
	 * 获取同步锚点
	 */
	private static final String GET_CORP_CONTACT_ANCHOR ="getCorpContactAnchor";
	/**
	 * Returns 0 when no anchor has been stored.
	 */
	public static long getCorpContactAnchor() {
		return settings.getLong(GET_CORP_CONTACT_ANCHOR, 0);
	}

	/**设置同步锚点
	 * @param anchor
	 */
	public static void setCorpContactAnchor(long anchor) {
		editor.putLong(GET_CORP_CONTACT_ANCHOR, anchor);
	}
	private static final String GET_NOTICE_CURSOR = "getNoticeCursor";
	
	public static String getNoticeCursor(){
		// Returns null, not "", when no cursor has been stored, so callers must handle null.
		return settings.getString(GET_NOTICE_CURSOR, null);
	}
	public static void setNoticeCursor(String cursor){
		editor.putString(GET_NOTICE_CURSOR, cursor);
	}
	
	

}
