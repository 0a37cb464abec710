/*
 * Keeps one private SharedPreferences file in static fields that every subclass shares. load must
 * run first to open the file and a single editor; setters only stage values on that editor, and
 * nothing is written until save commits it. Server lists are kept as one semicolon-joined string
 * per key, and a stored timestamp limits how often the IP list may be refreshed.
 */
package com.telvatix.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class BasePreferences {
	/**
	 * Both stay null until load is called, and every getter and setter here and in subclasses
	 * dereferences them.
	 */
	protected static SharedPreferences settings;
	protected static SharedPreferences.Editor editor;
	
	
	private static final String httpServer = "httpServer";
	private static final String pushServer = "pushServer";
	private static final String syncServer = "syncServer";
	private static final String refreshIpTime = "refresh_ip_time";
	
	public static void load(Context context) {
		settings = context.getSharedPreferences("officePref", Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	public static boolean save() {
		return editor.commit();
	}
	
	public static void clear() {
		editor.clear().commit();
	}

	
	public static void setHttpServer(List<String> http) {
		setServer(http, httpServer);
	}
	public static List<String> getHttpServer() {
		return getServer(httpServer);
	}
	public static void setPushServer(List<String> push) {
		setServer(push, pushServer);
	}
	public static List<String> getPushServer() {
		return getServer(pushServer);
	}
	public static void setSyncServer(List<String> http) {
		setServer(http, syncServer);
	}
	public static List<String> getSyncServer() {
		return getServer(syncServer);
	}
	
	private static void setServer(List<String> http, String type){
        StringBuilder s = new StringBuilder();
        // Puts no separator after the last item, e.g. [a, b] is stored as "a;b"; an empty list
        // stores an empty string.
        for (int i = 0; i < http.size(); i++) {
        	if(i==http.size()-1){
        		s.append(http.get(i));
        	}else{
        		s.append(http.get(i)).append(";");
        	}
        }
        editor.putString(type, s.toString());
	}
	
	private static List<String> getServer(String key){
		List<String> server = new ArrayList<String>();
		String http = settings.getString(key, "");
		
		// An unset or empty value gives an empty list, not a list holding one empty string.
		if(!http.equals("")){
			String[] h = http.split(";");
			for(int i=0;i<h.length;i++){
				server.add(h[i]);
			}
		}
		return server;
	}
	
	public static long getRefresh_ip_time(){
		return settings.getLong(refreshIpTime, 0);
	}
	
	public static void setRefresh_ip_time(){
		editor.putLong(refreshIpTime, System.currentTimeMillis());
	}
	
	 // 8小时后允许再次刷新
	public static boolean canRefreshIpList() {
		// 8 h is 28,800,000 ms; with no stored time the default 0 makes this true.
		return (System.currentTimeMillis() - getRefresh_ip_time()) >= 8 * 60 * 60 * 1000;
	}

}
