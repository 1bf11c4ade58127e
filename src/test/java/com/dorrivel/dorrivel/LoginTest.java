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

import android.widget.CheckBox;
import android.widget.EditText;

import com.dorrivel.dorrivel.io.DorrivelProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
		mHost = nextStart();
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

		mHost = nextStart();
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

		mHost = nextStart();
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

	/** The app's next start, as after the process ended: a new host ends the previous start's process first. */
	static DorrivelHost nextStart() throws Exception {
		DorrivelHost next = new DorrivelHost();
		next.launch();
		return next;
	}
}
