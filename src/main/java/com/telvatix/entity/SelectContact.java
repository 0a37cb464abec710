/*
 * Holds one contact shown in a selection list: a name, a number, a pinyin form of the name, a T9
 * key, a user type string, a contactId and a corpContactSid. compareTo orders entries by namepy,
 * with empty pinyin first and the number as the tiebreaker. It defers to equals, which matches on
 * name and number together. hashCode hashes that same name and number. writeToParcel and CREATOR
 * copy all seven fields in one shared order.
 */
package com.telvatix.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * 选择联系人列表显示的实体
 *
 */
public class SelectContact implements Comparable<Object>, Serializable, Parcelable {

	public static SelectContact createSelectContact() {
		return new SelectContact();
	}

	private static final long serialVersionUID = 1L;
	
	private String t9;	// 对应通讯录T9
	
	private String corpContactSid;
	
	private long contactId;
	
	private String name;
	
	private String num;
	
	private String userType;
	
	private String namepy;
	
	public String getCorpContactSid() {
		return corpContactSid;
	}

	public void setCorpContactSid(String corpContactSid) {
		this.corpContactSid = corpContactSid;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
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

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getNamepy() {
		return namepy;
	}

	public void setNamepy(String namepy) {
		this.namepy = namepy;
	}

	public String getT9() {
		return t9;
	}

	public void setT9(String t9) {
		this.t9 = t9;
	}

	/**
	 * Example: namepy "li" against "wang" gives a negative n, so this entry sorts first. With
	 * equal namepy "li" but different names, numbers "1" and "2" decide, and this entry comes
	 * first.
	 */
	@Override
	public int compareTo(Object another) {
		SelectContact sc = (SelectContact) another;
		int n = 0;
		
		if(TextUtils.isEmpty(namepy) && TextUtils.isEmpty(sc.getNamepy())) { // 都为空的时候，都按number比较
			n = num.compareTo(sc.getNum());
		} else if(TextUtils.isEmpty(sc.getNamepy())) {// 有为空的时候，空的靠前
			n = 1;
		} else if(TextUtils.isEmpty(namepy)) { // 有为空的时候，空的靠前
			n = -1;
		} else {
			n = namepy.compareTo(sc.getNamepy());
			
			// This check overrides the namepy result, so two entries with the same name and number
			// rank equal even when their namepy differ.
			if (this.equals(sc)) { // 名称和号码都相同时，为相同记录
				n = 0;
			} else if (n == 0) {// 名称相同时，按照号码比较
				n = num.compareTo(sc.getNum());
			}
		}
		
		return n;
	}
	
	/**
	 * Example: both names empty and both numbers "100" gives true. Name "A" against an empty name
	 * gives false, whatever the numbers.
	 */
	@Override
	public boolean equals(Object obj) {
		SelectContact sc = (SelectContact) obj;
		
		// 判断是否相等的时候，按照name,number一起判断
		if(TextUtils.isEmpty(name) && TextUtils.isEmpty(sc.getName())) {// 当name都为空的时候，按照number判断
			return num.equals(sc.getNum());
		} else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sc.getName()) && name.equals(sc.getName()) && num.equals(sc.getNum())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
	 // Hashes the text "name: num". A null name counts as empty, as equals treats it; a null num
	 // is appended as the text null.
	 StringBuilder sb = new StringBuilder();
	 sb.append(TextUtils.isEmpty(name) ? "" : name);
	 sb.append(": ");
	 sb.append(num);
	 return sb.toString().hashCode();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the order createFromParcel reads in, so the two must change
	 * together.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(contactId);
		parcel.writeString(corpContactSid);
		parcel.writeString(name);
		parcel.writeString(num);
		parcel.writeString(namepy);
		parcel.writeString(userType);
		parcel.writeString(t9);
	}
	
	public static final Parcelable.Creator<SelectContact> CREATOR = new Creator<SelectContact>() {

		@Override
		public SelectContact createFromParcel(Parcel source) {
			SelectContact s = new SelectContact();
			s.contactId = source.readLong();
			s.corpContactSid = source.readString();
			s.name = source.readString();
			s.num = source.readString();
			s.namepy = source.readString();
			s.userType = source.readString();
			s.t9 = source.readString();
			return s;
		}

		@Override
		public SelectContact[] newArray(int size) {
			return new SelectContact[size];
		}

	};
}
