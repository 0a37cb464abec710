/*
 * Shared constants: result codes, packet type bytes, request action types, broadcast action names,
 * message direction, content type and state values, voice rates, corporate contact user types and
 * sort modes. Values are only distinct within their own group, so a constant should only be
 * compared against others of the same group.
 */
package com.telvatix.util;

public class ConstDefine {
	 public final static int net_process_error = 0;
	 public final static int net_process_success = 1;
	 /**
	  * checkReturnCode in ActivityUtil answers this code with the server error text.
	  */
	 public final static int NETWORK_ERROR = 2;
	 /**
	  * Packet type bytes; logout and heartbeat sit at 126 and 127, the top of the signed byte
	  * range.
	  */
	 public final static byte PACKAGE_TYPE_REG =1;
	 public final static byte PACKAGE_TYPE_LOGIN =2;
	 public final static byte PACKAGE_TYPE_USERINFO =3;
	 public final static byte PACKAGE_TYPE_USERMSG =4;
	 public final static byte PACKAGE_TYPE_GETMSGGROUP =5;
	 public final static byte PACKAGE_TYPE_RESPONSE =6;
	 public final static byte PACKAGE_TYPE_LOGOUT =126;
	 public final static byte PACKAGE_TYPE_HEADBEAT = 127;
	 
	 
	 //服务器传回的错误代码
	 public final static String user_pass_success = "0";
	 /**
	  * Result codes from the server are strings, with "0" meaning success.
	  */
	 public final static String user_pass_error = "1";
	 public final static String server_inner_error = "2";
	 
	 /**
	  * Group actions and friend actions reuse the numbers 1 to 4, so the value alone does not tell
	  * which kind of action is meant.
	  */
	 public final static int ACTION_TYPE_GETGROUPMEMBER =1;
	 public final static int ACTION_TYPE_GETFRIENDSINFO =1;
	 public final static int ACTION_TYPE_SEARCHUSERINFO =7;
	 
	 public final static int ACTION_TYPE_JOINGROUP =2;
	 public final static int ACTION_TYPE_GETFRIENDSLIST =2;

	 public final static int ACTION_TYPE_EXITGROUP =3;
	 public final static int ACTION_TYPE_ADDFRIENDS =3;
	 
	 public final static int ACTION_TYPE_GETUSERGROUPLIST =4;
	 public final static int ACTION_TYPE_DELFRIENDS =4;
	 
	 public final static int ACTION_TYPE_CHANGEUSERINFO =5;
	 public final static int ACTION_TYPE_SEARCHUSERLIST =6;
	 public final static int ACTION_TYPE_GETRECOMMENDLIST =8;
	 //登录广播ACTION的Key 
	 public final static String LOGIN_KEY ="com.fzcard.Broadcast.LoginResult";
	 public final static String REGIST_KEY ="com.fzcard.Broadcast.RegistResult";
	 public final static String GROUPOPER_KEY ="com.fzcard.Broadcast.GroupOper";
	 public final static String FRIENDSOPER_KEY ="com.fzcard.Broadcast.FriendsOper";
	 public final static String SEARCHLIST_KEY ="com.fzcard.Broadcast.SearchListResult";
	 public final static String SEARCHUSER_KEY ="com.fzcard.Broadcast.SearchUserInfoResult";
	 public final static String SENDMSG_KEY = "com.fzcard.Broadcast.SendMsg";
	 
	 public final static String ACTION_CONTACT_REFRESH = "com.telvatix.businesscall.contactrefresh";
	 
	 public final static int USERLOGIN_SUCCESS = 1;
	 public final static int USERLOGIN_FAILED = 2;
	 public final static int OPENNET_SUCCESS = 1;
	 public final static int OPENNET_FAILED = 2;
	 //信息的发送的方向 
	 public final static int MSG_WAY_RECEIVE =1;
	 public final static int MSG_WAY_SEND =2;
	 
	 //信息的内容的类型 
	 public final static int MSG_TYPE_TEXT =0;
	 public final static int MSG_TYPE_AUDIO =1;
	 public final static int MSG_TYPE_IMG =2;
	 public final static int MSG_TYPE_MAP =3;

	 
	 
	 //对应MSG_TYPE的扩展 
	 //发送状态 
	 public final static int MSG_SEND_READLY =0;
	 public final static int MSG_SEND_SUCCESS =1;
	 
	 
	 //接受状态 
	 public final static int MSG_RECIVE_SUCCESS =1;
	 //信息的类别
	 public final static int MSG_CLS_PRIVATE =0;
	 public final static int MSG_CLS_GROUP =1;
	 
	 //系统的广播监听ACTION 
	 public final static String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	 
	 public final static int NOTICE_NOTIFICATIONID = 1;
	 
	 /**
	  * Voice rate values: normal is 8000, with fast and slow 1000 above and below it.
	  */
	 public final static int VOICECHANGE_FAST = 9000;
  	 public final static int VOICENORMAL = 8000;
  	 public final static int VOICECHANGE_SLOW = 7000;
  	 
  	 /**
  	  * User type strings. ActivityUtil reads the usertype column for corporate contacts and gives
  	  * "local" to device contacts and to the extra rows it adds to the contact list.
  	  */
  	 public final static String CORP_CONTACT_ADMIN = "admin";
  	 public final static String CORP_CONTACT_MANAGER = "manager";
  	 public final static String CORP_CONTACT_MEMBER = "member";
  	 public final static String CORP_CONTACT_CUSTOMER = "customer";
  	 public final static String CORP_CONTACT_LOCAL = "local";
  	 public final static int CORP_SORT_PINYIN = 0;
  	 public final static int CORP_SORT_POSITION = 1;
}
