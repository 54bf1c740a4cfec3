/*
 * Static getters and setters over the app's default SharedPreferences. Most pairs are bound to one
 * fixed key; setValue/getValue and the boolean pair take the key from the caller. Every setter
 * writes with commit, which saves synchronously, and ignores its success result. Every getter
 * returns a fallback when the key is absent. All methods share one preference file, so a key used
 * by a named pair can also be read or overwritten through the generic methods.
 */
package com.veldelor.common;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesUtil {

	public static void setUsername(Context context, String username) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("username", username).commit();
	}

	public static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("username", "");
	}

	public static void setPassword(Context context, String password) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("password", password).commit();
	}

	public static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("password", "");
	}

	/**
	 * Stored under key "checked", which is separate from the "checkbox" string pair below; reading
	 * it falls back to false.
	 */
	public static void setRememberAccount(Context context, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("checked", checked).commit();
	}

	public static boolean getRememberAccount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("checked", false);
	}

	public static void setTokenStr(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("token", token).commit();
	}

	public static String getTokenStr(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("token", "");
	}
	
	public static void setCheckBox(Context context, String checkbox) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("checkbox", checkbox).commit();
	}
	
	public static String getCheckBox(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("checkbox", "");
	}

	/**
	 * Only this setter skips the write when context is null; every other method passes context
	 * straight to PreferenceManager.
	 */
	public static void setValue(Context context, String key, String value) {
		if (context != null){
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(key, value).commit();
		}
	}

	public static String getValue(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, "");
	}
	
	public static void setBooleanValue(Context context, String key, boolean value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}
	
	
	public static boolean getBooleanValue(Context context, String key){
		// Unlike getRememberAccount, this getter reads an absent key as true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
	
	public static void setIP(Context context,String IP){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putString("IP", IP).commit();
	}
	
	public static String getIP(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("IP", "");
	}
	
	public static void setAppDownLoadId(Context context,long appDownLoadId){
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putLong("appDownLoadId", appDownLoadId).commit();
	}
	
	public static long getAppDownLoadId(Context context){
		// Returns 0 when no download id has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("appDownLoadId", 0);
	}
	
	/**
	 * The parameter is named username but is saved under key "companycode".
	 */
	public static void setCompanyCode(Context context, String username) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("companycode", username).commit();
	}

	public static String getCompanyCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("companycode", "");
	}
	
	public static void setUrlAvatars(Context context, String urlAvatars) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("urlAvatars", urlAvatars).commit();
	}

	public static String getUrlAvatars(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("urlAvatars", "");
	}
	
	/**
	 * Saved under key "img_head", separate from the "urlAvatars" key used by the avatar pair
	 * above.
	 */
	public static void setLocalImgHead(Context context, String urlAvatars) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("img_head", urlAvatars).commit();
	}

	public static String getLocalImgHead(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("img_head", "");
	}
	
}
