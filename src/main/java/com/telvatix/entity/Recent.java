/*
 * Holds one recent-call entry: a name, a number, a call type and a type int, a date, a meeting id
 * string and an int id. Entries sort newest date first. Two entries are equal when their numbers
 * match under Android's loose phone-number comparison, and hashCode is keyed to the same trailing
 * digits. The entry can travel between Android components through a Parcel, which writes and reads
 * its fields in one fixed order.
 */
package com.telvatix.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import java.io.Serializable;

/**
 * 最近通话记录
 */
public class Recent implements Comparable<Object>, Serializable, Parcelable {
	
	private static final long serialVersionUID = 2L;

	private String name;

	private String num;

	private int calltype;

	private long date;

	private int type; 
	
	private String meetingSid;
	
	private int id;

	/**
	 * Sorts by date, newest first. With this date 200 and the other 100, dif is 100 and the result
	 * is -1, so this entry comes first. Equal dates give 0.
	 */
	@Override
	public int compareTo(Object another) {
		long dif = date - ((Recent) another).getDate();
		return dif > 0 ? -1 : ((dif == 0) ? 0 : 1);
	}
	

	/**
	 * The number alone decides equality; name, date, types and id are ignored, so two calls from
	 * one number are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		Recent re = (Recent) obj;
		return PhoneNumberUtils.compare(num, re.getNum());
	}


	@Override
	public int hashCode() {
		// Hashes the number's last digits, which the loose comparison in equals matches on, so
		// copies of one number with or without separators or country prefix share a hash.
		String formatNum = PhoneNumberUtils.toCallerIDMinMatch(num);
		return formatNum.hashCode();
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public int getCalltype() {
		return calltype;
	}

	public void setCalltype(int calltype) {
		this.calltype = calltype;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public String getMeetingSid() {
		return meetingSid;
	}


	public void setMeetingSid(String meetingSid) {
		this.meetingSid = meetingSid;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Parcel stores values by position, not by name, so this order must match the reads in
	 * createFromParcel exactly.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(num);
		parcel.writeInt(calltype);
		parcel.writeLong(date);
		parcel.writeInt(type);
		parcel.writeString(meetingSid);
		parcel.writeInt(id);
	}
	
/**
 * Adding a field means adding a write in writeToParcel and a read here, at the same position in
 * both lists.
 */
public static final Parcelable.Creator<Recent> CREATOR = new Creator<Recent>()
 {
	  @Override
	  public Recent createFromParcel(Parcel source) {
		  Recent s = new Recent();
		  s.name = source.readString();
		  s.num = source.readString();
		  s.calltype = source.readInt();
		  s.date = source.readLong();
		  s.type = source.readInt();
		  s.meetingSid = source.readString();
		  s.id = source.readInt();
	   return s;
	  }

	  @Override
	  public Recent[] newArray(int size) {
	   return new Recent[size];
	  }

	 };
}
