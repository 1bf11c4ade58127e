/*
 * Drives registration through Robolectric, from the welcome screen to the main tabs, and checks
 * which inputs the register form refuses and how the SMS code step reuses or renews its request.
 * Each test builds its own DorrivelHost, launches it and waits for each expected activity in turn
 * before clicking the next view. The backend's recorded codes are read back per number, both to
 * type the real code and to prove whether a register request was sent. Shared helpers fill the
 * form, submit refused input, enter a code that cannot match, and poll the host until an expected
 * toast shows.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelProfile;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Register an account: welcome, register with the agreement, SMS code, first-use intro, main tabs.
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Differs from the seed number tried first, so registering it gets past the taken-number check
	 * and reaches the code screen.
	 */
	private static final String NEW_NUMBER = "13912345678";

	@Test
	public void registerFromWelcomeWithSmsCodeReachesMainTabs() throws Exception {
		DorrivelHost host = new DorrivelHost();
		host.launch();
		WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 15000);
		button(welcome, R.string.login_register).performClick();
		RegisterActivity register = host.waitFor(RegisterActivity.class, 5000);

		// The agreement text opens the agreement; back returns to the form.
		register.findViewById(R.id.register_agreement_text).performClick();
		AgreementActivity agreement = host.waitFor(AgreementActivity.class, 5000);
		agreement.onBackPressed();
		host.waitFor(RegisterActivity.class, 5000);
		// Ticks the agreement box; without it every submit would be refused with the not-agree
		// message, as the second test shows.
		register.findViewById(R.id.register_agreement).performClick();

		// A seed account's number is taken.
		fill(register, "13900000001", "secret99", "secret99");
		button(register, R.string.register_register).performClick();
		waitForToast(host, R.string.error_registered_user);
		// The toast alone does not prove the refusal; the current activity shows that no screen
		// change followed.
		assertEquals(RegisterActivity.class, host.current().getClass());

		fill(register, NEW_NUMBER, "secret99", "secret99");
		button(register, R.string.register_register).performClick();
		RegisterIdentifyActivity identify = host.waitFor(RegisterIdentifyActivity.class, 10000);
		// The code the backend recorded for this number lets the test type the real code without
		// any SMS.
		String code = DorrivelHost.backend().lastCode(NEW_NUMBER);
		assertNotNull(code);
		Button finish = (Button) identify.findViewById(R.id.finish_reg_start_login);

		// A wrong code is refused and the screen stays.
		((EditText) identify.findViewById(R.id.identify_code)).setText(code.equals("0000") ? "1111" : "0000");
		finish.performClick();
		waitForToast(host, R.string.error_identify);
		assertEquals(RegisterIdentifyActivity.class, host.current().getClass());

		((EditText) identify.findViewById(R.id.identify_code)).setText(code);
		finish.performClick();
		IntroduceActivity intro = host.waitFor(IntroduceActivity.class, 15000);
		assertEquals(string(R.string.register_success), ShadowToast.getTextOfLatestToast());
		intro.findViewById(R.id.introduce_skip).performClick();
		MainTabActivity main = host.waitFor(MainTabActivity.class, 10000);

		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		// Expected titles in tab order; the loop compares entry i with tab i, so the order here
		// must match the tab widget's.
		int[] titles = { R.string.followed, R.string.message, R.string.wi_square, R.string.my_favorite, R.string.more };
		assertEquals(5, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			TextView title = (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.main_tab_title);
			assertEquals(string(titles[i]), title.getText().toString());
		}
		// The followed screen is the tab shown first once the main tabs open.
		assertEquals(FollowedMainActivity.class, main.mLocalActivityManager.getCurrentActivity().getClass());
		DorrivelProfile profile = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());
		// Registration leaves the new account and its password in the profile under "account" and
		// "psw".
		assertEquals(NEW_NUMBER, profile.getString("account", null));
		assertEquals("secret99", profile.getString("psw", null));
	}

	// Each input the register screen refuses gets its own message and no register request.
	@Test
	public void refusedAccountsAndPasswordsShowTheirMessageAndSendNothing() throws Exception {
		DorrivelHost host = new DorrivelHost();
		RegisterActivity register = openRegister(host, false);
		// Opened without ticking the agreement, so this first submit, with a well-formed number
		// and matching passwords, must give only the not-agree message.
		refused(register, "13911110000", "secret99", "secret99", R.string.register_not_agree);
		register.findViewById(R.id.register_agreement).performClick();
		refused(register, "", "secret99", "secret99", R.string.invalid_account);
		// "12911110001" starts with 12, and the next number has ten digits; both give the invalid
		// account message.
		refused(register, "12911110001", "secret99", "secret99", R.string.invalid_account);
		refused(register, "1391111000", "secret99", "secret99", R.string.invalid_account);
		refused(register, "13911110002", "", "secret99", R.string.no_password);
		refused(register, "13911110003", "secret99", "", R.string.no_password);
		// "abc12" has five characters and is refused, while the six-character "abc123" below is
		// sent.
		refused(register, "13911110004", "abc12", "abc12", R.string.invalid_password);
		refused(register, "13911110005", "secret99", "secret98", R.string.password_not_match);

		// A 147 number with six-character passwords is sent; it arrives after any refused one would have.
		fill(register, "14711110006", "abc123", "abc123");
		button(register, R.string.register_register).performClick();
		// Waiting for the code screen proves the accepted request went through, so any refused
		// request would have recorded its code by now.
		host.waitFor(RegisterIdentifyActivity.class, 10000);
		assertNotNull(DorrivelHost.backend().lastCode("14711110006"));
		for (String n : new String[] { "13911110000", "", "12911110001", "1391111000", "13911110002",
				"13911110003", "13911110004", "13911110005" }) {
			// Each refused case uses its own number, so a null code for it means no register
			// request was made with that input.
			assertNull(n, DorrivelHost.backend().lastCode(n));
		}
	}

	// While the register timer runs, the same number and password go back to the code already sent;
	// other input, or a code screen that gave up (which stops the timer), asks for a new code.
	@Test
	public void registerTimerReusesThePendingCodeUntilStopped() throws Exception {
		DorrivelHost host = new DorrivelHost();
		RegisterActivity register = openRegister(host, true);
		fill(register, "13922220000", "secret99", "secret99");
		button(register, R.string.register_register).performClick();
		RegisterIdentifyActivity identify = host.waitFor(RegisterIdentifyActivity.class, 10000);
		// The authorize token marks the pending register request; comparing later tokens with it
		// shows whether a new request was made.
		UUID first = DorrivelService.getAuthorizeToken();
		button(identify, R.string.back).performClick();
		host.waitFor(RegisterActivity.class, 5000);

		// Same input: straight to the code screen; a wrong code's reply shows that no request went before it.
		button(register, R.string.register_register).performClick();
		// The short wait fits the case where no request is sent.
		identify = host.waitFor(RegisterIdentifyActivity.class, 1000);
		Button finish = (Button) identify.findViewById(R.id.finish_reg_start_login);
		((EditText) identify.findViewById(R.id.identify_code)).setText("123");
		// A three-character code keeps the finish button disabled.
		assertFalse(finish.isEnabled());
		wrongCode(host, identify, R.string.error_identify);
		// An unchanged token confirms the earlier request is still the pending one.
		assertEquals(first, DorrivelService.getAuthorizeToken());
		button(identify, R.string.back).performClick();
		host.waitFor(RegisterActivity.class, 5000);

		// Another password: a new request and a new token.
		fill(register, "13922220000", "secret98", "secret98");
		button(register, R.string.register_register).performClick();
		identify = host.waitFor(RegisterIdentifyActivity.class, 10000);
		UUID second = DorrivelService.getAuthorizeToken();
		assertNotEquals(first, second);

		// The stand-in voids a code after five wrong tries; the screen closes and stops the timer.
		for (int i = 0; i < 4; i++) {
			wrongCode(host, identify, R.string.error_identify);
		}
		wrongCode(host, identify, R.string.register_indentify_over_max_times);
		host.waitFor(RegisterActivity.class, 5000);
		button(register, R.string.register_register).performClick();
		host.waitFor(RegisterIdentifyActivity.class, 10000);
		// The closed code screen stopped the timer, so the same input now brings a new request and
		// a new token.
		assertNotEquals(second, DorrivelService.getAuthorizeToken());
	}

	/**
	 * agree chooses whether the agreement box is ticked before the form is returned.
	 */
	private static RegisterActivity openRegister(DorrivelHost host, boolean agree) throws Exception {
		host.launch();
		button(host.waitFor(WelcomeActivity.class, 15000), R.string.login_register).performClick();
		RegisterActivity register = host.waitFor(RegisterActivity.class, 5000);
		if (agree) {
			register.findViewById(R.id.register_agreement).performClick();
		}
		return register;
	}

	private static void refused(RegisterActivity register, String number, String psw, String again, int message) {
		// Clearing toasts first keeps one left from an earlier case from passing this check.
		ShadowToast.reset();
		fill(register, number, psw, again);
		button(register, R.string.register_register).performClick();
		// The assertion message joins the inputs, e.g. "12911110001/secret99/secret99", to name
		// the case that failed; a form that is not finishing shows the screen stays.
		assertEquals(number + "/" + psw + "/" + again, string(message), ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}

	private static void wrongCode(DorrivelHost host, RegisterIdentifyActivity identify, int message) throws Exception {
		ShadowToast.reset();
		// The code screen's "UserName" extra names the number, so the wrong code is chosen against
		// the code last sent to it.
		String code = DorrivelHost.backend().lastCode(identify.getIntent().getStringExtra("UserName"));
		((EditText) identify.findViewById(R.id.identify_code)).setText(code.equals("0000") ? "1111" : "0000");
		identify.findViewById(R.id.finish_reg_start_login).performClick();
		waitForToast(host, message);
	}

	/**
	 * Sets only the three form fields and submits nothing; package-private so other tests in this
	 * package can reuse it.
	 */
	static void fill(Activity a, String number, String psw, String again) {
		((EditText) a.findViewById(R.id.reg_phonenum)).setText(number);
		((EditText) a.findViewById(R.id.reg_psw)).setText(psw);
		((EditText) a.findViewById(R.id.config_psw)).setText(again);
	}

	static void waitForToast(DorrivelHost host, int id) throws Exception {
		// Polls at most 250 times, running the host 40 ms each, about ten seconds in all, and
		// stops early once the latest toast matches; the assertion below fails if it never did.
		for (int i = 0; i < 250 && !string(id).equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(40);
		}
		assertEquals(string(id), ShadowToast.getTextOfLatestToast());
	}
}
