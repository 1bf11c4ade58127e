package com.dorrivel.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrivel.backend.DorrivelBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The connection's life while logged in: heartbeat, reconnect by fast login, kick-off.
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	private static final String ACCOUNT = ServiceSteps.FOLLOWER;

	@After
	public void defaultHeartbeat() throws Exception {
		DorrivelHost.backend().setHeartbeatTime(60);
		DorrivelHost.backend().skipHeartbeats(0);
	}

	// After login a heartbeat (116) goes out every HeartbeatTime seconds of the login reply; the
	// stand-in answers and the one connection stays up.
	@Test
	public void heartbeatKeepsTheConnectionUp() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		backend.setHeartbeatTime(1);
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		int before = backend.heartbeats(ACCOUNT);
		long start = System.currentTimeMillis();
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) >= before + 3, 8000);
		// A second apart, no faster.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(1, backend.connections(ACCOUNT));
		assertEquals(DorrivelService.STATE_LOGIN, DorrivelService.getState());
		assertSame(steps.main, steps.host.current());
	}

	// A lost heartbeat reply is retried; a good reply starts the count again, so only more than
	// MAX_RETRY_SEND_HEARTBEAT_COUNT (3) losses in a row close the connection.
	@Test
	public void onlyFourLostHeartbeatsInARowCloseTheConnection() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		backend.setHeartbeatTime(1);
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		int base = backend.heartbeats(ACCOUNT);
		backend.skipHeartbeats(1);
		// The lost one and its retry, answered.
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) >= base + 2, 10000);
		int lost = backend.heartbeats(ACCOUNT);
		backend.skipHeartbeats(4);
		// Three losses are retried: the fourth heartbeat goes out, on the same connection.
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) >= lost + 4, 25000);
		assertEquals(1, backend.connections(ACCOUNT));
		// Its loss closes the connection: the app goes offline.
		waitUntil(steps.host, () -> backend.connections(ACCOUNT) == 0, 10000);
		waitUntil(steps.host, () -> DorrivelService.getState() == DorrivelService.STATE_OFFLINE, 5000);
	}

	// A connection dropped while logged in is reopened by fast login (114) with the stored logon
	// token; when the stand-in no longer knows the token, the user is sent back to the welcome screen.
	@Test
	public void droppedConnectionIsReopenedByFastLoginUntilTheTokenIsUnknown() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		Context app = RuntimeEnvironment.getApplication();
		byte[] token = DorrivelService.getLogonToken(app);

		int heartbeats = backend.heartbeats(ACCOUNT);
		backend.dropConnections(ACCOUNT, false);
		// The new connection's first heartbeat follows its fast login (the next is a minute away).
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) > heartbeats, 10000);
		assertEquals(1, backend.connections(ACCOUNT));
		assertEquals(DorrivelService.STATE_LOGIN, DorrivelService.getState());
		// A fast login: the token stays (a full login would have been given a new one).
		assertTrue(Arrays.equals(token, DorrivelService.getLogonToken(app)));
		assertSame(steps.main, steps.host.current());

		ShadowToast.reset();
		backend.dropConnections(ACCOUNT, true);
		steps.host.waitFor(WelcomeActivity.class, 10000);
		assertEquals(DorrivelHost.string(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(DorrivelService.getLogonToken(app));
		assertEquals(DorrivelService.STATE_PRELOGIN, DorrivelService.getState());
		assertEquals(0, backend.connections(ACCOUNT));
	}

	// The first heartbeat after login is lost and its retry answered. A later dropped connection is
	// reopened by fast login without the app going offline on the way.
	@Test
	public void aHeartbeatAnsweredOnItsRetryLeavesTheDropToFastLogin() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		int base = backend.heartbeats(ACCOUNT);
		backend.skipHeartbeats(1);
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) >= base + 2, 10000);
		steps.host.run(500);

		// The screens read the state each time the service tells them of a change (offline hint).
		List<Byte> told = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(DorrivelService.getState());
			}
		}, new IntentFilter("BrodcastOffline"));
		int heartbeats = backend.heartbeats(ACCOUNT);
		backend.dropConnections(ACCOUNT, false);
		waitUntil(steps.host, () -> backend.heartbeats(ACCOUNT) > heartbeats, 10000);
		assertEquals(1, backend.connections(ACCOUNT));
		assertEquals(DorrivelService.STATE_LOGIN, DorrivelService.getState());
		assertFalse(told.toString(), told.contains(DorrivelService.STATE_OFFLINE));
		assertSame(steps.main, steps.host.current());
	}

	// Logging the same account in from a second connection: the stand-in pushes kick-off (130) to the
	// first, which shows its message and returns to the welcome screen.
	@Test
	public void loginElsewhereKicksTheAppOffToWelcome() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		ServiceSteps steps = new ServiceSteps(ACCOUNT);
		ShadowToast.reset();
		AdminPhone other = new AdminPhone(ACCOUNT, ServiceSteps.PSW);
		steps.host.waitFor(WelcomeActivity.class, 10000);
		assertEquals(DorrivelHost.string(R.string.error_kickoff), ShadowToast.getTextOfLatestToast());
		assertNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
		assertEquals(DorrivelService.STATE_PRELOGIN, DorrivelService.getState());
		// The other phone holds the account.
		assertEquals(1, backend.connections(ACCOUNT));
		other.close();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitUntil(DorrivelHost host, Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.run(50);
		}
	}
}
