/*
 * Wraps one mutable Calendar for chained date arithmetic and time-zone changes. Static helpers
 * turn timestamps into Chinese relative labels or fixed-pattern strings. Instance methods that
 * return this change the shared calendar in place, so calls like toGMT().toMidnight() compose. The
 * formatters are built without a locale or zone, so they use the device defaults.
 */
package com.telvatix.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	
	/**
	 * This is the only state, and every instance method reads or changes it.
	 */
	private Calendar cal;
	
	public DateUtil() {
		this(new Date());
	}
	
	public DateUtil(Date d) {
		cal = Calendar.getInstance();
		cal.setTime(d);
	}
	
	public void setTime(Date d) {
		cal.setTime(d);
	}
	
	public Date getTime() {
		return cal.getTime();
	}
	
	public String getTZ() {
		return cal.getTimeZone().getID();
	}
	
	/**
	 * Fields are cleared in the calendar's current zone, so calling toTZ first decides which
	 * zone's midnight you get.
	 */
	public DateUtil toMidnight() {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return this;
	}
	
	public DateUtil removeDays(int days) {
		Date d = cal.getTime();
		long time = d.getTime();
		// The long factor keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
		// which is past the int range. A negative count moves the time forward.
		time -=  days * 24L * 3600 * 1000;
		d.setTime(time);
		cal.setTime(d);
		return this;
	}
	
	public DateUtil addMinutes(int minutes) {
		Date d = cal.getTime();
		long time = d.getTime();
		time +=  minutes * 60L * 1000;
		d.setTime(time);
		cal.setTime(d);
		return this;
	}
	
	public DateUtil toGMT() {
		return toTZ("GMT");
	}
	
	public DateUtil toTZ(String tz) {
		// This changes the zone used for the fields, not the instant. An unknown ID yields GMT.
		cal.setTimeZone(TimeZone.getTimeZone(tz));
		return this;
	}
	
	// 返回从date到当前日历时间所经过的整天数（不足一天的部分舍去）
	public int getDaysSince(Date date) {
		long millisecs = date.getTime();
		Date d = cal.getTime();
		long time = d.getTime();
	 	// Integer division truncates toward zero, so 47 hours gives 1. A date later than the
	 	// calendar gives zero or a negative count.
	 	int days = (int) ((time - millisecs)/1000/60/60/24);
		return days;
	}

	/**
	 * 比较日历的大小，这里使用的是time表示的毫秒值，因此比较精确到毫秒。
	 * @param date
	 * @return 如果当前时间在date之后的某个时刻将返回true
	 */
	public boolean isAfter(Date date) {
		// The two times are compared as millisecond instants, so their zones don't matter.
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		return cal.after(cal2);
	}
	
	public static String getDateStr(long timeStamp)	
	{		
		String s;
		Time then = new Time();
		then.set(timeStamp);
		
		Time now = new Time();
		now.setToNow();

		// This counts seconds elapsed. A future timestamp is negative and therefore lands in the
		// "just now" branch.
		long timeToNow = (System.currentTimeMillis() - timeStamp) / 1000;
		long oneMinute = 60;
		long oneHour = 60 * 60;
		
		if (timeToNow < oneMinute)
		{
			s = "刚刚";
		}
		else if (timeToNow < oneHour)
		{
			// For example, 150 s gives 150/60 = 2, which reads "2 minutes ago".
			s = (timeToNow / oneMinute) + "分钟前";
		}
		else if (Time.getJulianDay(now.toMillis(false), now.gmtoff) - Time.getJulianDay(timeStamp, then.gmtoff) == 1)
		{
			// This branch is reached only past one hour, when the local day number is exactly one
			// less than today's.
			SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
			s = "昨天" + " " + sp.format(new Date(timeStamp));
		}
		else
		{
			String formatStr;
			// For times older than yesterday: other years show only the date, earlier days this
			// year show month/day with time, and today shows only the time.
			if (then.year != now.year)
			{
				formatStr = "yyyy/MM/dd";
			}
			else if (then.yearDay != now.yearDay)
			{
				formatStr = "MM/dd HH:mm";
			}
			else 
			{
				formatStr = "HH:mm";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			s = sdf.format(new Date(timeStamp));
		}
		return s;
	}
	public static String getMmsDateStr(long timeStamp)
	{
		String s;
		// There is no calendar-day check here; the labels come from elapsed seconds alone. For
		// example, 36 hours gives "yesterday" and 259200 s gives 3, "3 days ago".
		long timeToNow = (System.currentTimeMillis() - timeStamp) / 1000;
		
		long oneDay = 60 * 60 * 24;
		long oneHour = 60 * 60;
		long oneMinute = 60;
		
		if (timeToNow < oneMinute)
		{
			s = "刚刚";
		}
		else if (timeToNow < oneHour)
		{
			s = (timeToNow / oneMinute) + "分钟前";
		}
		else if (timeToNow < oneDay)
		{
			s = (timeToNow / oneHour) + "小时前";
		}
		else if (timeToNow < oneDay * 2)
		{
			s = "昨天";
		}
		else if (timeToNow < oneDay * 8)
		{
			s = (timeToNow / oneDay) + "天前";
		}
		else
		{
			// Eight or more days back shows month and day without a year.
			SimpleDateFormat sp = new SimpleDateFormat("MM月dd日");
			s = sp.format(new Date(timeStamp));
		}
		return s;
	}
	/**
	 * @return  yyyy-MM-dd HH:mm
	 */
	public static String getDateString(long timeStamp) {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sp.format(new Date(timeStamp));
	}
	
	public static String getCurDateString(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}
	/**
	 * Same as getDateString, but the output includes seconds.
	 */
	public static String getDateTimeString(long timeStamp) {
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sp.format(new Date(timeStamp));
	}
}
