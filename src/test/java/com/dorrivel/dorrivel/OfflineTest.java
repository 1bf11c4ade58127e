package com.dorrivel.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

import com.dorrivel.backend.DorrivelBackend;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Offline mode: the stand-in cannot be reached, the app shows the main tabs offline, and logs in
// from the title bars' offline hint once the stand-in is back; the relogin back-off.
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private static final String ACCOUNT = ServiceSteps.FOLLOWER;

	/** The stand-in on DorrivelHost.backend()'s ports: that one, or after a stop a new one. */
	private static DorrivelBackend sStandIn;
	private static boolean sStopped;

	@After
	public void standInBack() throws Exception {
		standIn(true);
	}

	@Test
	public void offlineStartShowsTheHintsAndTheHintLogsInOnceTheStandInIsBack() throws Exception {
		// A first start logged in, so the gateway is known; the next start finds the stand-in stopped.
		new ServiceSteps(ACCOUNT);
		DorrivelHost host = new DorrivelHost();
		standIn(false);
		ShadowToast.reset();
		host.launch();
		MainTabActivity main = host.waitFor(MainTabActivity.class, 20000);
		assertEquals(DorrivelHost.string(R.string.net_connect_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(DorrivelService.STATE_OFFLINE, DorrivelService.getState());
		List<View> hints = hints(host, main);
		for (View hint : hints) {
			assertEquals(View.VISIBLE, hint.getVisibility());
		}

		standIn(true);
		hints.get(hints.size() - 1).performClick();
		ConnectionTest.waitUntil(host, () -> DorrivelService.getState() == DorrivelService.STATE_LOGIN, 15000);
		for (View hint : hints) {
			assertEquals(View.GONE, hint.getVisibility());
		}
		assertEquals(1, sStandIn.connections(ACCOUNT));
		assertNotNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
	}

	// A connection lost while the stand-in is down: fast login cannot connect, so the app goes offline
	// with the relogin at the first back-off step (30 s); each failed relogin doubles it, up to 64 min.
	@Test
	public void lostConnectionGoesOfflineAndFailedReloginsBackOffUpTo64Minutes() throws Exception {
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		View hint = steps.tab(MainTabActivity.MORE_INDEX).findViewById(R.id.offline_hint);
		ShadowToast.reset();
		standIn(false);
		ConnectionTest.waitUntil(steps.host, () -> DorrivelService.getState() == DorrivelService.STATE_OFFLINE, 10000);
		assertEquals(DorrivelHost.string(R.string.net_connect_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(30, backOffSeconds(steps.host));
		for (long seconds : new long[] { 60, 120, 240, 480, 960, 1920, 3840, 3840 }) {
			hint.performClick();
			steps.host.run(100);
			assertEquals(seconds, backOffSeconds(steps.host));
		}
		assertEquals(DorrivelService.STATE_OFFLINE, DorrivelService.getState());
	}

	/** Starts (on the same ports) or stops the stand-in. */
	static void standIn(boolean running) throws Exception {
		DorrivelBackend first = DorrivelHost.backend();
		if (sStandIn == null) {
			sStandIn = first;
		}
		if (running && sStopped) {
			sStandIn = DorrivelBackend.start(first.navPort(), first.gatewayPort(),
					URI.create(first.pictureBase()).getPort(), true);
		} else if (!running && !sStopped) {
			sStandIn.stop();
		}
		sStopped = !running;
	}

	/** When the service's scheduled offline relogin goes off, in seconds from now. */
	private static long backOffSeconds(DorrivelHost host) throws Exception {
		Field task = DorrivelService.class.getDeclaredField("mOfflineReloginTask");
		task.setAccessible(true);
		long at = ((TimerTask) task.get(host.service())).scheduledExecutionTime();
		return Math.round((at - System.currentTimeMillis()) / 1000.0);
	}

	/** The offline hints of the main tabs' screens, as the user opens each (home by the flip of tab 0). */
	private static List<View> hints(DorrivelHost host, MainTabActivity main) throws Exception {
		List<View> hints = new ArrayList<View>();
		Activity followed = main.mLocalActivityManager.getCurrentActivity();
		followed.findViewById(R.id.followed_main_switch).performClick();
		final TabHost home = (TabHost) followed.findViewById(R.id.followed_main_tabhost);
		ConnectionTest.waitUntil(host, () -> home.getCurrentTab() == 1, 5000);
		hints.add(home.getCurrentView().findViewById(R.id.offline_hint));
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		for (int index = MainTabActivity.MESSAGE_INDEX; index <= MainTabActivity.MORE_INDEX; index++) {
			tabs.getTabWidget().getChildTabViewAt(index).performClick();
			host.run(100);
			hints.add(main.mLocalActivityManager.getCurrentActivity().findViewById(R.id.offline_hint));
		}
		return hints;
	}
}
