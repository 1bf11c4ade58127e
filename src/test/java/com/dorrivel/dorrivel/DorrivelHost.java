package com.dorrivel.dorrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Button;
import android.widget.TabHost;

import com.dorrivel.backend.DorrivelBackend;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.sys.DorrivelActivitiesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Does the host's part under Robolectric, as a phone would: starts the app from its launcher intent,
 * runs DorrivelService when the app starts or binds it, and creates each activity that the app
 * starts, in turn. The backend stand-in runs on loopback, and the app is pointed at it.
 */
public class DorrivelHost {

	private static DorrivelBackend sBackend;

	/** A phone's TabHost runs each tab's activity; Robolectric's default shadow only records tabs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Runs the activities of a tab as a phone's LocalActivityManager does; its own relies on parts of
	 * ActivityThread that Robolectric lacks.
	 */
	@Implements(LocalActivityManager.class)
	public static class HostActivityManager {
		private final LinkedHashMap<String, ActivityController<? extends Activity>> mChildren =
				new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> child = mChildren.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).create().start().postCreate(null).resume();
				mChildren.put(id, child);
			}
			mCurrent = id;
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : mChildren.get(mCurrent).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mChildren.containsKey(id) ? mChildren.get(id).get() : null;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
			for (ActivityController<? extends Activity> child : mChildren.values()) {
				child.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			for (ActivityController<? extends Activity> child : mChildren.values()) {
				child.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : mChildren.values()) {
				child.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : mChildren.values()) {
				child.destroy();
			}
		}
	}

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ServiceController<DorrivelService> mService;
	private static DorrivelHost sRunning;
	private static Application sInstall;

	private final ArrayList<ActivityController<? extends Activity>> mActivities =
			new ArrayList<ActivityController<? extends Activity>>();
	private final ArrayList<ActivityController<? extends Activity>> mStopped =
			new ArrayList<ActivityController<? extends Activity>>();
	private int mBinds;
	private File mScreens;
	private int mShown;
	private final ArrayList<Intent> mOtherApps = new ArrayList<Intent>();

	/** One backend a JVM: DorrivelNet reads its address once. */
	public static synchronized DorrivelBackend backend() throws Exception {
		if (sBackend == null) {
			sBackend = DorrivelBackend.start(true);
			System.setProperty("dorrivel.nav.ip", "127.0.0.1");
			System.setProperty("dorrivel.nav.port", String.valueOf(sBackend.navPort()));
			System.setProperty("dorrivel.upload.url", sBackend.uploadUrl());
		}
		return sBackend;
	}

	/** The profile of this test's install: DorrivelProfile would keep the first test's. */
	public static DorrivelProfile profile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (sInstall != app) {
			clearStatic(DorrivelProfile.class, "mInstance");
			sInstall = app;
		}
		return DorrivelProfile.getInstance(app);
	}

	/** A new start of the app, in a new process: the previous start's process ends first. */
	public DorrivelHost() throws Exception {
		backend();
		profile();
		if (sRunning != null) {
			sRunning.endProcess();
		}
		sRunning = this;
		Intent bind = new Intent(mApp, DorrivelService.class);
		mService = Robolectric.buildService(DorrivelService.class, bind).create();
		ShadowApplication app = shadowOf(mApp);
		// What the ended process had asked for and the host had not yet run goes with it.
		while (app.getNextStartedService() != null || app.getNextStartedActivity() != null) {
		}
		mBinds = app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
		app.setComponentNameAndServiceForBindService(new ComponentName(mApp, DorrivelService.class),
				mService.get().onBind(bind));
	}

	/** The app's text of a string resource. */
	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The text of the TextView (or EditText) id in a. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id in v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The button in a that shows the text of textId, as the user finds it. */
	public static Button button(Activity a, int textId) {
		Button b = findButton(a.getWindow().getDecorView(), string(textId));
		if (b == null) {
			throw new AssertionError("no button " + string(textId));
		}
		return b;
	}

	private static Button findButton(View v, String text) {
		if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = findButton(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Runs action, then the app until it asks the JVM to exit (DorrivelService.exitDorrivel), which is
	 * refused here; returns the exit status.
	 */
	public int exitAfter(Runnable action) throws Exception {
		final Integer[] status = { null };
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
			for (int i = 0; i < 250 && status[0] == null; i++) {
				try {
					run(40);
				} catch (SecurityException e) {
					// the refused System.exit
				}
			}
		} finally {
			System.setSecurityManager(previous);
		}
		// The refused exit cut the last step short: what the app started for other apps is kept.
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				mOtherApps.add(intent);
			}
		}
		if (status[0] == null) {
			throw new AssertionError("no exit");
		}
		return status[0];
	}

	/** The next intent that the app started for another app (a browser, the album, the camera), or null. */
	public Intent otherApp() {
		return mOtherApps.isEmpty() ? null : mOtherApps.remove(0);
	}

	/** Runs the app until done holds, for up to 10 s. */
	public void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			run(50);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("not done in time");
		}
	}

	/** From now on each screen that the app opens is printed as its visible text and saved as a PNG in dir. */
	public void showScreens(File dir) {
		mScreens = dir;
		dir.mkdirs();
	}

	public DorrivelService service() {
		return mService.get();
	}

	/**
	 * Stores the seed account as an earlier log-in did, and the followed tab as last left, then
	 * starts the app from the launcher.
	 */
	public Activity launchAs(String account, int followedTab) throws Exception {
		DorrivelProfile profile = profile();
		profile.setString("account", account);
		profile.setString("psw", "seed123456");
		profile.setBoolean("FirstUse", false);
		profile.setInt("defaultFollowedTab", followedTab);
		return launch();
	}

	/** Starts the app from the MAIN/LAUNCHER intent, as the phone's launcher does. */
	public Activity launch() {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		start(launcher);
		return current();
	}

	/** The newest activity that is not finishing. */
	public Activity current() {
		ActivityController<? extends Activity> top = top();
		return top == null ? null : top.get();
	}

	private ActivityController<? extends Activity> top() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			if (!mActivities.get(i).get().isFinishing()) {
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
			if (intent.getComponent() == null) {
				mOtherApps.add(intent);
			} else {
				start(intent);
			}
		}
		// A finished activity stops (Robolectric's destroy would wrongly disconnect the service from
		// every activity); the one below it comes back to the front.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(mActivities)) {
			if (c.get().isFinishing()) {
				if (!mStopped.remove(c)) {
					c.pause().stop();
				}
				mActivities.remove(c);
			}
		}
		ActivityController<? extends Activity> top = top();
		if (top != null && mStopped.remove(top)) {
			top.restart().resume();
		}
	}

	/**
	 * The process of this start ends as a phone ends it, with no callbacks: its connection, timers and
	 * static state go.
	 */
	private void endProcess() throws Exception {
		DorrivelService service = mService.get();
		Method closeNet = DorrivelService.class.getDeclaredMethod("closeNet", DorrivelNetResult.RESULT.class);
		closeNet.setAccessible(true);
		closeNet.invoke(service, DorrivelNetResult.RESULT.ERROR_NONE);
		Object heartbeat = service.getHeartbeatTimerInstance();
		Method stop = heartbeat.getClass().getDeclaredMethod("stopHeartbeatTimer");
		stop.setAccessible(true);
		stop.invoke(heartbeat);
		Method stopRelogin = DorrivelService.class.getDeclaredMethod("stopOfflineReloginTimer");
		stopRelogin.setAccessible(true);
		stopRelogin.invoke(service);
		// The static state of the process goes with it.
		clearStatic(DorrivelService.class, "mHeartbeatTimerInstance");
		DorrivelActivityBase.mServiceMessenger = null;
		DorrivelActivitiesManager.getInstance().clear();
	}

	private static void clearStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	private void start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> below = top();
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			Activity activity = controller.get();
			mActivities.add(controller);
			if (below != null) {
				below.stop();
				mStopped.add(below);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (mScreens != null) {
				show(activity);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void show(Activity activity) {
		String name = String.format("%02d-%s", ++mShown, activity.getClass().getSimpleName());
		StringBuilder text = new StringBuilder();
		View decor = activity.getWindow().getDecorView();
		collectText(decor, text);
		System.out.println("== " + name + " ==" + text);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(mScreens, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void collectText(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			if (s.length() == 0) {
				s = ((TextView) view).getHint();
			}
			if (s != null && s.length() > 0) {
				text.append("\n  ").append(s);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
