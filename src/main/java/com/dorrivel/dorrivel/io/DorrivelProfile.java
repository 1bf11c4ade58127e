/*
 * Wraps one SharedPreferences file in a lazily created singleton, with typed getters that return
 * the caller's default when a key is missing and setters that each open their own editor. The key
 * constants are shared with callers, and a key must be read with the same type it was written
 * with, because SharedPreferences throws ClassCastException otherwise. clearUserInfo only calls
 * the setters, restoring the account, profile, alert, version and weibo entries.
 */
package com.dorrivel.dorrivel.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key names and defaults for the "DorrivelProfile" shared preferences file. Each setter commits
 * synchronously.
 */
public class DorrivelProfile {
	public static final String WI_SETTING_INFO = "DorrivelProfile";
	public static final String FIRST_USE = "FirstUse";
	public static final String CATALOG_VERSION = "CatalogVersion";
	public static final String REMEMBER_PSW = "remember_psw";
	public static final boolean REMEMBER_PSW_DEFAULT_VALUE = true;

	public static final String IS_AUTO_LOGIN = "isAutoLogin";
	public static final boolean AUTO_LOGIN_DEFAULT_VALUE = true;
	public static final String IS_NEED_RELOAD_MESSAGE = "isNeedReloadMessages";
	public static final String LOGON_TOKEN = "logonToken";

	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "psw";
	// for show the default followed screen
	public static final String FOLLOWED_TAB = "defaultFollowedTab";
	public static final int FOLLOWED_TAB_DEFAULT_VALUE = 0;

	public static final String PROFILE_NICK_NAME = "profile_nick";
	public static final String PROFILE_BIRTHDAY = "profile_birthday";
	public static final String PROFILE_VOCATION = "profile_vocation";
	public static final String PROFILE_EDUCATION = "profile_education";
	public static final String PROFILE_REGION = "profile_region";
	public static final String PROFILE_CITY = "profile_city";
	public static final String PROFILE_EMAIL = "profile_email";

	public static final String SUBSCRIBED_ENTERPRISE_VERSION = "subscribed_enterprise_version";
	public static final String FAVORITE_VERSION = "favorite_version";
	public static final String SYSTEM_MESSAGE_ALERT = "system_message_alert";
	public static final boolean SYSTEM_MESSAGE_ALERT_DEFAULT_VALUE = true;
	public static final String SYSTEM_MESSAGE_VIBRATE = "system_message_vibrate";
	public static final boolean SYSTEM_MESSAGE_VIBRATE_DEFAULT_VALUE = false;
	public static final String ENTERPRISE_VERSION = "EnterpriseVersion";

	// for weibo
	public static final String WEIBO_ACCESSTOKEN = "access_token";
	public static final String WEIBO_ACCESSTOKEN_EXPIRES = "expires_in";

	public static final String WISQUARE_STYLE = "wisquare_style";

	// version of the download navigation config xml.
	public static final String NAV_CONFIG_VERSION= "navConfigVersion";
	
	// used for singleton
	private static DorrivelProfile mInstance = null;
	// shared preferences object
	private SharedPreferences mProfile = null;

	// constructor
	private DorrivelProfile(Context context) {
		if (mProfile == null) {
			// MODE_PRIVATE makes the file readable only by this app.
			mProfile = context.getSharedPreferences(WI_SETTING_INFO, Context.MODE_PRIVATE);
		}
	}

	// single instance getter
	public static DorrivelProfile getInstance(Context context) {
		// Only the first caller's Context is used to open the preferences; later calls ignore
		// their argument and get the same instance.
		if (mInstance == null) {
			mInstance = new DorrivelProfile(context);
		}
		return mInstance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mProfile.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mProfile.edit();
		editor.putBoolean(key, value);
		// commit writes to disk before returning and reports failure as false, which is dropped
		// here, so each setter call is one separate blocking write.
		editor.commit();
	}

	public String getString(String key, String defValue) {
		return mProfile.getString(key, defValue);
	}

	public void setString(String key, String value) {
		SharedPreferences.Editor editor = mProfile.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public int getInt(String key, int defValue) {
		return mProfile.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		SharedPreferences.Editor editor = mProfile.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/*
	 * Resets the user-related settings to their defaults.
	 */
	public void clearUserInfo() {
		// Each setter below commits on its own, so another reader can see a partly reset profile.
		// FOLLOWED_TAB, LOGON_TOKEN, IS_NEED_RELOAD_MESSAGE, WISQUARE_STYLE and NAV_CONFIG_VERSION
		// are left untouched.
		setBoolean(IS_AUTO_LOGIN, AUTO_LOGIN_DEFAULT_VALUE);
		setString(ACCOUNT, "");
		setString(PASSWORD, "");
		setBoolean(REMEMBER_PSW, REMEMBER_PSW_DEFAULT_VALUE); //default: remember passwd, will auto login

		setString(PROFILE_EMAIL, "");
		setString(PROFILE_NICK_NAME, "");
		setString(PROFILE_BIRTHDAY, "");
		// Profile selections are cleared to the int 0, so they must be read back with getInt, not
		// getString.
		setInt(PROFILE_VOCATION, 0);
		setInt(PROFILE_EDUCATION, 0);
		setInt(PROFILE_REGION, 0);
		setInt(PROFILE_CITY, 0);
		// Zeroing these version numbers lets later sync code treat the local data as out of date.
		setInt(SUBSCRIBED_ENTERPRISE_VERSION, 0);
		setInt(FAVORITE_VERSION, 0);
		setBoolean(SYSTEM_MESSAGE_ALERT, SYSTEM_MESSAGE_ALERT_DEFAULT_VALUE);
		setBoolean(SYSTEM_MESSAGE_VIBRATE, SYSTEM_MESSAGE_VIBRATE_DEFAULT_VALUE);
		//if user logout, system will download the total enterprise if user login again.
		setInt(ENTERPRISE_VERSION, 0);
		// FIRST_USE goes back to true, so first-use handling that reads this key runs again.
		setBoolean(FIRST_USE, true);
		setInt(CATALOG_VERSION, 0);
		
		// for weibo
		setInt(WEIBO_ACCESSTOKEN_EXPIRES, 0);
		setString(WEIBO_ACCESSTOKEN, "");
	}
}
