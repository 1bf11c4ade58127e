package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorrivel.dorrivel.io.DorrivelProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

// Log in from the welcome screen (LoginActivity), remember password / auto login, and the service's
// login replies and login lock.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static final String ACCOUNT = "13900000001";
	static final String PSW = "seed123456";

	private DorrivelHost mHost;

	@Test
	public void logInFromWelcomeThenNextStartLogsInByItself() throws Exception {
		mHost = new DorrivelHost();
		mHost.launch();
		LoginActivity login = openLogin(mHost);

		// A wrong password gets the app's message and the screen stays.
		logIn(login, ACCOUNT, "wrong-pass");
		assertEquals(string(R.string.account_or_password_err), toast(mHost, 20000));
		assertSame(login, mHost.current());

		logIn(login, ACCOUNT, PSW);
		skipIntro(mHost);
		DorrivelProfile profile = DorrivelHost.profile();
		assertEquals(ACCOUNT, profile.getString("account", null));
		assertEquals(PSW, profile.getString("psw", null));
		assertTrue(profile.getBoolean("remember_psw", false));
		assertTrue(profile.getBoolean("isAutoLogin", false));
		assertNotNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));

		// The next start logs in by itself, past the intro already seen.
		mHost = nextStart(mHost);
		mHost.waitFor(MainTabActivity.class, 30000);
		assertEquals(DorrivelService.STATE_LOGIN, DorrivelService.getState());
	}

	// Auto login off: the next start stops at the welcome screen; the login screen fills in the password
	// only while "remember password" is on (turning it off turns auto login off too).
	@Test
	public void withoutAutoLoginNextStartWaitsAndLoginShowsOnlyARememberedPassword() throws Exception {
		mHost = new DorrivelHost();
		mHost.launch();
		LoginActivity login = openLogin(mHost);
		login.findViewById(R.id.autologin).performClick();
		logIn(login, ACCOUNT, PSW);
		skipIntro(mHost);
		assertFalse(DorrivelHost.profile().getBoolean("isAutoLogin", true));

		mHost = nextStart(mHost);
		login = openLogin(mHost);
		assertEquals(ACCOUNT, text(login, R.id.account));
		assertEquals(PSW, text(login, R.id.password));
		assertTrue(((CheckBox) login.findViewById(R.id.rempsw)).isChecked());
		assertFalse(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
		login.findViewById(R.id.autologin).performClick();
		login.findViewById(R.id.rempsw).performClick();
		assertFalse(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
		button(login, R.string.login_login).performClick();
		mHost.waitFor(MainTabActivity.class, 30000);
		assertFalse(DorrivelHost.profile().getBoolean("remember_psw", true));

		mHost = nextStart(mHost);
		login = openLogin(mHost);
		assertEquals(ACCOUNT, text(login, R.id.account));
		assertEquals("", text(login, R.id.password));
	}

	// The service's own login (auto login) refused with -6: message, back to welcome, no logon token
	// and the login lock released, so the user's next try goes out and gets in.
	@Test
	public void refusedAutoLoginClearsTheTokenAndReleasesTheLock() throws Exception {
		DorrivelProfile profile = DorrivelHost.profile();
		profile.setString("account", ACCOUNT);
		profile.setString("psw", "changed99");
		profile.setString("logonToken", "stale");
		profile.setBoolean("FirstUse", false);
		mHost = new DorrivelHost();
		ShadowToast.reset();
		mHost.launch();
		WelcomeActivity welcome = mHost.waitFor(WelcomeActivity.class, 30000);
		assertEquals(string(R.string.account_or_password_err), ShadowToast.getTextOfLatestToast());
		assertNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
		assertFalse(DorrivelService.getLoginReqLock());

		button(welcome, R.string.login_login).performClick();
		LoginActivity login = mHost.waitFor(LoginActivity.class, 10000);
		((EditText) login.findViewById(R.id.password)).setText(PSW);
		button(login, R.string.login_login).performClick();
		mHost.waitFor(MainTabActivity.class, 30000);
		assertNotNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
	}

	// A forced update announced by the policy reply at login: the update dialog, no login request,
	// and the lock released, so a try after the policy changes goes out.
	@Test
	public void forcedUpdateAtLoginHoldsTheLoginAndReleasesTheLock() throws Exception {
		mHost = new DorrivelHost();
		mHost.launch();
		LoginActivity login = openLogin(mHost);
		DorrivelHost.backend().setNewerClient("99.0", "http://127.0.0.1/new.apk", "New version", true);
		try {
			logIn(login, ACCOUNT, PSW);
			for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				mHost.run(40);
			}
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(update);
			assertEquals("New version", shadowOf(update).getMessage().toString());
			assertFalse(DorrivelService.getLoginReqLock());
			assertNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
			assertSame(login, mHost.current());
		} finally {
			DorrivelHost.backend().setNewerClient(null, null, null, false);
		}
		button(login, R.string.login_login).performClick();
		skipIntro(mHost);
	}


	static LoginActivity openLogin(DorrivelHost host) throws Exception {
		button(host.waitFor(WelcomeActivity.class, 30000), R.string.login_login).performClick();
		return host.waitFor(LoginActivity.class, 10000);
	}

	/** A first login on this phone goes through the intro to the main tabs. */
	static void skipIntro(DorrivelHost host) throws Exception {
		host.waitFor(IntroduceActivity.class, 30000).findViewById(R.id.introduce_skip).performClick();
		host.waitFor(MainTabActivity.class, 20000);
	}

	static void logIn(LoginActivity login, String account, String psw) {
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(psw);
		ShadowToast.reset();
		button(login, R.string.login_login).performClick();
	}

	/** The next toast (after ShadowToast.reset()), waiting up to ms. */
	static String toast(DorrivelHost host, long ms) throws Exception {
		for (long t = 0; t < ms && ShadowToast.getLatestToast() == null; t += 40) {
			host.run(40);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The app's next start, as after the process ended. Two host gaps are bridged here: the first
	 * start's service still holds its connection (the stand-in would kick it off at the next login and
	 * its relogin() would finish the new start's screens), and a new host counts binds from 0 while the
	 * first start's binds are still listed, so it would take LogoActivity's startService for a bind.
	 */
	static DorrivelHost nextStart(DorrivelHost previous) throws Exception {
		DorrivelHost next = new DorrivelHost();
		next.launch();
		return next;
	}




}
