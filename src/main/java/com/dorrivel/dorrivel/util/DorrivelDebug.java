package com.dorrivel.dorrivel.util;

import com.dorrivel.dorrivel.BuildConfig;

/**
 * The app's only log channel; forwards to android.util.Log in debug builds.
 */
public class DorrivelDebug {

	// 输出调试日志（仅DEBUG版本），任何线程均可调用
	public static void Log(String tag, String msg) {
		if (!BuildConfig.DEBUG) {
			return;
		}
		android.util.Log.d(tag, msg == null ? "null" : msg);
	}
}
