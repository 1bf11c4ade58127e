package com.dorrivel.dorrivel;

import android.content.Context;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide crash handler: logs the uncaught exception, then hands it on to the previous
 * default handler.
 */
public class DorrivelUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "DorrivelUncaughtExceptionHandler";

	private static DorrivelUncaughtExceptionHandler mInstance = new DorrivelUncaughtExceptionHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private DorrivelUncaughtExceptionHandler() {
	}

	// 返回单例
	public static DorrivelUncaughtExceptionHandler getInstance() {
		return mInstance;
	}

	// 保存原默认Handler，并设定自身为默认Handler（context目前未使用）
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own predecessor.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	// 记录异常后交给原默认Handler处理
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		DorrivelDebug.Log(TAG, "uncaughtException thread[" + thread.getName() + "] " + sw);

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
