package com.dorrivel.dorrivel.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Software (app) information.
 */
public class DorrivelSWInfo {
	private static final String TAG = "DorrivelSWInfo";

	// 返回应用版本名（PackageManager中的versionName）
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DorrivelDebug.Log(TAG, "getAppVersionName " + e);
		}
		return versionName;
	}
}
