/*
 * Names of the per-type subfolders that PhotoCache stores photos under; sharePhoto maps to the
 * folder photo.
 */
package com.telvatix.image.load;

public class PhotoType {
	public static final String sharePhoto = "photo";
	public static final String userPhoto = "userPhoto";
	public static final String popular = "popular";
	public static final String near = "near";
	public static final String topic = "topic";
	public static final String latest = "latest";
	public static final String tag = "tag";
	/**
	 * appLogo, webThumb, myPhoto and app have no cacheLimit entry, so cleanPhotoCache empties
	 * their folders.
	 */
	public static final String appLogo = "appLogo";
	public static final String webThumb = "webThumb" ; 
	public static final String myPhoto = "myPhoto";
	public static final String app = "app";
	public static final String homePage = "homePage";
	public static final String otherUserPhoto = "otherUserPhoto";
}
