/*
 * Stores the current user's identifiers, contact details, organization and role as strings through
 * the editor shared with BasePreferences. Each getter returns "" when unset, and values persist
 * only after BasePreferences.save commits them. The companyname and my_depart_sid keys match those
 * in TeleconferencePreferences, so both classes read and write the same entries.
 */
package com.telvatix.preferences;

public class UserPreferences extends BasePreferences{
	
	private static String USERSID = "user_sid";
	private static String USERNAME = "user_name";
	private static String MOBILE = "mobile";
	/**
	 * The same key string as in TeleconferencePreferences, so both write one stored company name.
	 */
	private static String COMPANYNAME_PROP = "companyname";
	/**
	 * Also shared with TeleconferencePreferences.getMyDepartSid and setMyDepartSid.
	 */
	private static String MY_DEPART_SID = "my_depart_sid";
	private static String USER_ORG_ID ="user_org_id";
	private static String USER_TYPE ="userType";
	private static String ECP_PHONE ="ecpphone";
	
	public static void setUserSid(String userSid) {
		editor.putString(USERSID, userSid);
	}
	
	public static String getUserSid() {
		return settings.getString(USERSID, "");
	}
	
	public static void setUserName(String userName) {
		editor.putString(USERNAME, userName);
	}
	
	public static String getUserName() {
		return settings.getString(USERNAME, "");
	}
	
	public static String getMobile() {
		return settings.getString(MOBILE, "");
	}

	public static void setMobile(String mobile) {
		editor.putString(MOBILE, mobile);
	}
	public static String getEcpPhone() {
		return settings.getString(ECP_PHONE, "");
	}

	public static void setEcpPhone(String phone) {
		editor.putString(ECP_PHONE, phone);
	}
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
	public static String getMyDepartSid() {
		return settings.getString(MY_DEPART_SID, "");
	}
	
	public static void setMyDepartSid(String myDepartSid) {
		editor.putString(MY_DEPART_SID, myDepartSid);
    }
	
	public static void setUserOrgId(String userOrgId) {
		editor.putString(USER_ORG_ID, userOrgId);
    }
	
	public static String getUserOrgId() {
		return settings.getString(USER_ORG_ID, "");
	}
 
	public static void setUserType(String userType) {
		editor.putString(USER_TYPE, userType);
    }
	
	/**
	 * Returns "" when unset, which matches none of the role constants below.
	 */
	public static String getUserType() {
		return settings.getString(USER_TYPE, "");
	}
	 /**
	  * Plain role strings; nothing here checks that setUserType receives one of them.
	  */
	 public static final String USER_TYPE_ADMIN = "admin";
	 public static final String USER_TYPE_CUSTOMER_MANAGER = "manager";
	 public static final String USER_TYPE_MEMBER = "member";

}
