package com.dorrivel.dorrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorrivel.backend.DorrivelBackend;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part under Robolectric, as a phone would: starts the app from its launcher intent,
 * runs DorrivelService when the app starts or binds it, and creates each activity that the app
 * starts, in turn. The backend stand-in runs on loopback, and the app is pointed at it.
 */
public class DorrivelHost {

	private static DorrivelBackend sBackend;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ServiceController<DorrivelService> mService;
	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();
	private int mBinds;

	/** One backend a JVM: DorrivelNet reads its address once. */
	public static synchronized DorrivelBackend backend() throws Exception {
		if (sBackend == null) {
			sBackend = DorrivelBackend.start();
			System.setProperty("dorrivel.nav.ip", "127.0.0.1");
			System.setProperty("dorrivel.nav.port", String.valueOf(sBackend.navPort()));
			System.setProperty("dorrivel.upload.url", sBackend.uploadUrl());
		}
		return sBackend;
	}

	public DorrivelHost() throws Exception {
		backend();
		Intent bind = new Intent(mApp, DorrivelService.class);
		mService = Robolectric.buildService(DorrivelService.class, bind).create();
		ShadowApplication app = shadowOf(mApp);
		app.setComponentNameAndServiceForBindService(new ComponentName(mApp, DorrivelService.class),
				mService.get().onBind(bind));
	}

	public DorrivelService service() {
		return mService.get();
	}

	/** Starts the app from the MAIN/LAUNCHER intent, as the phone's launcher does. */
	public Activity launch() {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		start(launcher);
		return current();
	}

	/** The newest activity that is not finishing. */
	public Activity current() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).isFinishing()) {
				return mActivities.get(i);
			}
		}
		return null;
	}

	/** Runs the app for up to maxMs (real and looper time) until an activity of the class is current. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls, long maxMs) throws Exception {
		long end = System.currentTimeMillis() + maxMs;
		while (System.currentTimeMillis() < end) {
			step();
			Activity a = current();
			if (a != null && a.getClass() == cls) {
				return (T) a;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + "; current " + current());
	}

	/** Runs the app for ms of real and looper time. */
	public void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private void step() throws Exception {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ShadowApplication app = shadowOf(mApp);
		// Robolectric lists each bind as a started service too: only the rest were started.
		int binds = app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
		int skip = binds - mBinds;
		mBinds = binds;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (skip-- <= 0) {
				mService.withIntent(intent).startCommand(0, 1);
			}
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			start(intent);
		}
	}

	private void start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			mActivities.add(Robolectric.buildActivity(cls, intent).setup().get());
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
