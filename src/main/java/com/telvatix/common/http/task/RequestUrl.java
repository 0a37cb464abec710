/*
 * Holds the server address and the request paths that tasks pass to their superclass constructor,
 * plus a list of alternate HTTP servers. Most paths are relative to host; appquery is a complete
 * URL. getHttpServer always returns the fixed host, so setHttpServer and removeHttpServer change
 * only the httpServer list and currentHttpServer, all under the class lock.
 */
package com.telvatix.common.http.task;

import java.util.ArrayList;
import java.util.List;

public class RequestUrl {
    public static final String host="http://call.example";
	public static final String sendcode ="/task/pwd!obtainCaptcha.action";
	public static final String resetpwd ="/task/pwd!doResetPwd.action";
	public static final String getbackpwd="/task/pwd!doFindPwd.action";
	public static final String register="/task/register!doRegister.action";
	public static final String getCaptcha="/task/register!doGetCaptcha.action";
	public static final String activeaccount = "/task/active!doActive.action";
	public static final String sendMail = "/task/active!sendMail.action";
	/**
	 * Same path as sendMail.
	 */
	public static final String getActiveCode = "/task/active!sendMail.action";
	public static final String getcropcontactList="/task/contact!list.action";
	public static final String orderTeleconference="/task/meeting!doReservation.action";
	public static final String getconfnotice="/task/sms!doGetMySms.action";
	public static final String cancelOrderConf ="/task/meeting!doCancelReservation.action";
	public static final String inviteContact="/task/meeting!doAddParticipants.action";
	public static final String login="/task/common!doLogin.action";
	
	public static final String conferenceGroup = "/task/meeting!doGetMeetingGroup.action";
	public static final String createconferenceGroup="/task/meeting!doCreateMeetingGroup.action";
	public static final String deleteconferenceGroup = "/task/meeting!doDelMeetingGroup.action";
	public static final String uploadContactUrl="/task/contact!doImportMyContact.action";
	public static final String teleconference = "/task/meeting!doCreateMeeting.action";
	public static final String contactCall = "/task/contact!call.action";
	public static final String sendMsg ="/task/contact!sms.action";
	public static final String conferenceSummary="/task/meeting!doSaveAndShareMeetingMinutes.action";
	
	public static final String getServerList = "/task/common!getServerIP.action";
	public static final String appquery="https://ent.example/app!querySubAppDtoByPkg.action";
	
	
	
	public static String currentHttpServer = null;
	
	/**
	 * Filled by setHttpServer and pruned by removeHttpServer; being public, it can also be changed
	 * without the class lock.
	 */
	public static List<String> httpServer = new ArrayList<String>();
	
	public static List<String> pushServer = new ArrayList<String>();
	
	public synchronized static String getHttpServer(){
	return host;
	}
	
	
	/**
	 * Replaces the whole list with the given entries.
	 */
	public synchronized static void setHttpServer(List<String> server){
		httpServer.clear();
		httpServer.addAll(server);
	}
	
	public synchronized static void removeHttpServer(String hostname){
		int start = hostname.indexOf("//");
		// the host part ends at the first "/" after "//"
		int end = hostname.indexOf("/", start + 2);
		if (end == -1) {
			end = hostname.length();
		}
		String key = hostname.substring(start, end);
		String sService= null;
		for(String httpS : httpServer){
			if(httpS.contains(key)){
				sService = httpS;
				break;
			}
		}
		if(sService != null){
			httpServer.remove(sService);
		}
		// getHttpServer then returns the fixed host; the value is not kept.
		currentHttpServer = null;
		getHttpServer();
	}
}
