/*
 * Drives the settings screens through DorrivelHost, which launches the app against a backend and
 * runs its loopers. Each flow test logs in a seed account with a fresh host, clicks the main tabs'
 * settings tab to reach SettingActivity, and then taps a list row found by its shown text. The
 * rule tests skip the login: they build ChangePasswordActivity or SettingAppActivity directly and
 * hand replies straight to the screen's messenger. The host field is replaced by every test and by
 * restart(), and the waiting helpers use whichever host is current, so any wait after a restart
 * goes to the new process.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSModifyUserPswReq;
import com.dorrivel.dorrivel.ps.DorrivelPSModifyUserPswRsp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Change password, app settings, log out, exit: each from a logged-in start, through
// the main tabs' settings tab (MainTabActivity tab 4 -> SettingActivity).
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Used by the settings, log-out and exit tests, which all need this account's password to stay
	 * the seed one.
	 */
	private static final String ACCOUNT = "13900000001";
	// The change-password test changes the stand-in's password, which lives as long as the JVM: it uses
	// the other seed account so that the other tests still log in with the seed password.
	private static final String OTHER_ACCOUNT = "13900000002";
	/**
	 * The password both seed accounts start with; the rule test also uses it as a well-formed old
	 * password.
	 */
	private static final String SEED_PSW = "seed123456";
	/**
	 * Ten characters, inside the 6 to 16 range, so NEW_PSW + "x" is eleven characters: still
	 * valid, but it no longer matches.
	 */
	private static final String NEW_PSW = "changed789";

	/**
	 * Set afresh in every test and again by restart(), so no state on it carries from one test to
	 * the next.
	 */
	private DorrivelHost host;

	// ---- from the screens -------------------------------------------------------------------------

	@Test
	public void changePasswordIsSavedOnTheServerAndTheNextLoginNeedsTheNewOne() throws Exception {
		// The other seed account, so that the saved password change leaves ACCOUNT's seed password
		// untouched.
		MainTabActivity main = startLoggedIn(OTHER_ACCOUNT);
		// The change-password row sits in the first list; the app-settings and log-out rows sit in
		// ListView2.
		tapRow(openSettings(main), R.id.ListView1, R.string.profile_change_pw);
		ChangePasswordActivity change = host.waitFor(ChangePasswordActivity.class, 5000);

		// Both new fields have valid lengths, so only the match check fails; it answers at once
		// with no round trip, so the toast is read without waiting.
		fillPasswords(change, SEED_PSW, NEW_PSW, NEW_PSW + "x");
		button(change, R.string.save).performClick();
		assertEquals(string(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

		// A wrong but well-formed old password passes the local checks and goes to the server, so
		// the refusal toast is waited for and the screen must stay open.
		fillPasswords(change, "wrong12345", NEW_PSW, NEW_PSW);
		button(change, R.string.save).performClick();
		waitForToast(R.string.change_pw_old_password_err);
		assertFalse(change.isFinishing());

		// Only this attempt passes both the local checks and the server's old-password check, so
		// only this one closes the screen and stores NEW_PSW under "psw".
		fillPasswords(change, SEED_PSW, NEW_PSW, NEW_PSW);
		button(change, R.string.save).performClick();
		waitForToast(R.string.change_pw_success);
		assertTrue(change.isFinishing());
		assertEquals(NEW_PSW, DorrivelHost.profile().getString("psw", null));

		// The next start, from a phone that still keeps the old password: refused.
		DorrivelHost.profile().setString("psw", SEED_PSW);
		restart();
		// The welcome page tries the stored password on its own; the error toast shows the server
		// refused it.
		WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 15000);
		waitForToast(R.string.account_or_password_err);
		// The new one logs in.
		button(welcome, R.string.login_login).performClick();
		LoginActivity login = host.waitFor(LoginActivity.class, 5000);
		// The login screen fills in the account kept from the earlier login.
		assertEquals(OTHER_ACCOUNT, ((EditText) login.findViewById(R.id.account)).getText().toString());
		((EditText) login.findViewById(R.id.password)).setText(NEW_PSW);
		button(login, R.string.login_login).performClick();
		host.waitFor(MainTabActivity.class, 15000);
		// A successful login stores the typed password in place of the refused one.
		assertEquals(NEW_PSW, DorrivelHost.profile().getString("psw", null));
	}

	@Test
	public void appSettingsAreStoredAndTheNextStartHonoursAutoLoginOff() throws Exception {
		MainTabActivity main = startLoggedIn(ACCOUNT);
		tapRow(openSettings(main), R.id.ListView2, R.string.setting_app);
		// Reached from the second list's app-settings row.
		SettingAppActivity settings = host.waitFor(SettingAppActivity.class, 5000);
		CheckBox autoLogin = (CheckBox) settings.findViewById(R.id.setting_app_autologin);
		CheckBox remember = (CheckBox) settings.findViewById(R.id.setting_app_remenber_password);
		// Both checked, matching the defaults the coupling test shows for absent keys.
		assertTrue(autoLogin.isChecked());
		assertTrue(remember.isChecked());

		// Only auto login goes off here; the coupling test shows this leaves remember password on.
		autoLogin.performClick();
		// Alert starts on and vibrate off, so these two clicks flip both of them.
		settings.findViewById(R.id.setting_app_system_message_alert).performClick();
		settings.findViewById(R.id.setting_app_system_message_vibrate).performClick();
		button(settings, R.string.back).performClick();
		assertTrue(settings.isFinishing());
		// The profile is read only after the host has run, so work queued while the screen
		// finishes has had its turn.
		host.run(100);

		DorrivelProfile profile = DorrivelHost.profile();
		// Each default is the opposite of the expected value, so an absent key fails the assertion
		// instead of passing by chance.
		assertFalse(profile.getBoolean("isAutoLogin", true));
		assertTrue(profile.getBoolean("remember_psw", false));
		assertFalse(profile.getBoolean("system_message_alert", true));
		assertTrue(profile.getBoolean("system_message_vibrate", false));

		// The next start stays at the welcome page; the login screen offers the remembered account.
		restart();
		WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 15000);
		// Waits 2.5 s and checks the welcome page is still current: with auto login off, nothing
		// moves the app on.
		host.run(2500);
		assertEquals(welcome, host.current());
		button(welcome, R.string.login_login).performClick();
		LoginActivity login = host.waitFor(LoginActivity.class, 5000);
		// Remember password is still on, so the login screen is filled with the seed password
		// while its auto-login box stays unchecked.
		assertEquals(SEED_PSW, ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertFalse(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
	}

	@Test
	public void logOutAsksThenReturnsToWelcome() throws Exception {
		MainTabActivity main = startLoggedIn(ACCOUNT);
		// Tapping the log-out row only opens a confirmation dialog; nothing is sent until its
		// positive button is clicked.
		tapRow(openSettings(main), R.id.ListView2, R.string.setting_app_logout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.logout_warning), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The stand-in's 119 (logout reply) brings relogin(): the welcome page, without the token.
		host.waitFor(WelcomeActivity.class, 10000);
		assertTrue(main.isFinishing());
		// The logon token is cleared and the service's state goes back to STATE_PRELOGIN.
		assertNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
		assertEquals(DorrivelService.STATE_PRELOGIN, DorrivelService.getState());
	}

	@Test
	public void longBackOnTheMainTabsExitsAfterTheDialog() throws Exception {
		MainTabActivity main = startLoggedIn(ACCOUNT);
		// A back key down with repeat count 1 and FLAG_LONG_PRESS, the form a held back key takes;
		// a plain press is not what this test checks.
		KeyEvent longBack = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS);
		// True means the main tabs consumed the event and, in doing so, showed the exit dialog.
		assertTrue(main.dispatchKeyEvent(longBack));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.exit), shadowOf(dialog).getMessage().toString());

		// host.exitAfter runs the click; the value it returns must be 0.
		assertEquals(0, host.exitAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertEquals(DorrivelService.STATE_EXIT, DorrivelService.getState());
		assertTrue(main.isFinishing());
		// No activity is left and the service stopped itself, so the whole app has closed.
		assertNull(host.current());
		assertTrue(shadowOf(host.service()).isStoppedBySelf());
	}

	// ---- rules ------------------------------------------------------------------------------------

	@Test
	public void changePasswordChecksFieldsFirstAndActsOnEachReplyErrorId() throws Exception {
		// A host with no launch: the screen is built directly by Robolectric, and no account is
		// logged in.
		host = new DorrivelHost();
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		View save = button(change, R.string.save);

		// Every field must hold 6 to 16 characters, before the match is looked at.
		String[][] invalid = { { "12345", NEW_PSW, NEW_PSW }, { SEED_PSW, "12345", "12345" },
				{ SEED_PSW, NEW_PSW, "" } };
		for (String[] f : invalid) {
			fillPasswords(change, f[0], f[1], f[2]);
			save.performClick();
			assertEquals(string(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
		}
		// Same length as NEW_PSW, differing only in its last character, so only the match check
		// can fail.
		fillPasswords(change, SEED_PSW, NEW_PSW, "changed788");
		save.performClick();
		assertEquals(string(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

		// The replies: -6 the old password, any other failure, a failed send; the screen stays.
		reply(change, 241, modifyRsp(-6));
		assertEquals(string(R.string.change_pw_old_password_err), ShadowToast.getTextOfLatestToast());
		reply(change, 241, modifyRsp(-1));
		assertEquals(string(R.string.change_pw_fail), ShadowToast.getTextOfLatestToast());
		// what 16 carries a send result instead of a reply; a timeout gives send_fail.
		reply(change, 16, new DorrivelNetSendResult(DorrivelNetResult.RESULT.ERROR_TIMEOUT, null));
		assertEquals(string(R.string.send_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		// With no login the key is absent, so the empty default shows that none of the failures
		// stored anything.
		assertEquals("", DorrivelHost.profile().getString("psw", ""));

		// 0: the new password field's text is stored and the screen closes.
		fillPasswords(change, SEED_PSW, NEW_PSW, NEW_PSW);
		// The request inside the reply also holds NEW_PSW, so the stored value would be the same
		// whether it came from the field or from the request.
		reply(change, 241, modifyRsp(0));
		assertEquals(string(R.string.change_pw_success), ShadowToast.getTextOfLatestToast());
		assertEquals(NEW_PSW, DorrivelHost.profile().getString("psw", null));
		assertTrue(change.isFinishing());
	}

	@Test
	public void appSettingsCoupleAutoLoginWithRememberPassword() throws Exception {
		host = new DorrivelHost();
		SettingAppActivity settings = Robolectric.buildActivity(SettingAppActivity.class).setup().get();
		CheckBox autoLogin = (CheckBox) settings.findViewById(R.id.setting_app_autologin);
		CheckBox remember = (CheckBox) settings.findViewById(R.id.setting_app_remenber_password);
		// Absent keys: auto login, remember password and alert on, vibrate off.
		assertTrue(autoLogin.isChecked());
		assertTrue(remember.isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.setting_app_system_message_alert)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_app_system_message_vibrate)).isChecked());

		// Remember off takes auto login off; remember on again leaves auto login off.
		remember.performClick();
		assertFalse(autoLogin.isChecked());
		remember.performClick();
		assertTrue(remember.isChecked());
		assertFalse(autoLogin.isChecked());
		// Auto login on takes remember on; auto login off leaves remember on.
		remember.performClick();
		autoLogin.performClick();
		assertTrue(remember.isChecked());
		autoLogin.performClick();
		assertTrue(remember.isChecked());
		assertFalse(autoLogin.isChecked());
	}

	// ---- helpers ----------------------------------------------------------------------------------

	private MainTabActivity startLoggedIn(String account) throws Exception {
		host = new DorrivelHost();
		// Starts the app already logged in as the account and waits up to 20 s for the main tabs.
		host.launchAs(account, 0);
		return host.waitFor(MainTabActivity.class, 20000);
	}

	/** The user taps the main tabs' fifth tab. */
	private SettingActivity openSettings(MainTabActivity main) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		// MORE_INDEX is the settings tab; the click makes the tab host switch its embedded
		// activity.
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.MORE_INDEX).performClick();
		host.run(100);
		// The tab's content is an activity held by the main tabs' local activity manager; the cast
		// fails if another tab is current.
		return (SettingActivity) main.mLocalActivityManager.getCurrentActivity();
	}

	/** The user taps the row of the list that shows the text. */
	private void tapRow(Activity a, int listId, int textId) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		// Each adapter item is a Map, and its "text" entry is compared with the resource string,
		// so rows are found by their shown label instead of by their position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (string(textId).equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("text"))) {
				// The row view comes from a fresh getView call, and the host then runs briefly so
				// any activity or dialog the click starts can appear.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				host.run(100);
				return;
			}
		}
		// Fails with the missing label when no row shows the text.
		fail("no row " + string(textId));
	}

	/** A next start: a new process, from the launcher. */
	private void restart() throws Exception {
		// A new host stands for a new process; values saved in the profile stay, which is why the
		// password written earlier is the one the next start uses.
		host = new DorrivelHost();
		host.launch();
	}

	/**
	 * Only needs the three password field ids, so it works on any activity that has them.
	 */
	private static void fillPasswords(Activity a, String old, String psw, String repeat) {
		((EditText) a.findViewById(R.id.change_password_old)).setText(old);
		((EditText) a.findViewById(R.id.change_password_new)).setText(psw);
		((EditText) a.findViewById(R.id.change_password_repeat)).setText(repeat);
	}

	/**
	 * Pairs a modify-password request with a reply parsed from JSON and no messenger; errorId -6,
	 * for example, gives {"Aid":241,"Tid":1,"ErrorId":-6}.
	 */
	private static DorrivelNetMsg modifyRsp(int errorId) {
		DorrivelNetMsg msg = new DorrivelNetMsg(new DorrivelPSModifyUserPswReq(SEED_PSW, NEW_PSW), null);
		msg.setUASMsg(new DorrivelPSModifyUserPswRsp(
				("{\"Aid\":241,\"Tid\":1,\"ErrorId\":" + errorId + "}").getBytes()));
		return msg;
	}

	/** A reply as the service hands it on: to the screen's messenger. */
	private void reply(DorrivelActivityBase a, int what, Object obj) throws Exception {
		// Sent as the service would send it, then the host runs 60 ms so the screen's handler can
		// show its toast.
		a.mActivityMessenger.send(Message.obtain(null, what, obj));
		host.run(60);
	}

	private void waitForToast(int id) throws Exception {
		// Polls at most 250 rounds of 40 ms, about 10 s, and stops as soon as the latest toast
		// matches; the final assertion then reports both texts if it never did.
		for (int i = 0; i < 250 && !string(id).equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(40);
		}
		assertEquals(string(id), ShadowToast.getTextOfLatestToast());
	}
}
