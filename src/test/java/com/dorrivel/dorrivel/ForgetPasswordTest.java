/*
 * Drives the forgotten-password screen, reached from the login screen's link, against the test
 * backend, and reads each outcome from the toast it leaves. openForget must run first in every
 * test, because it builds the host that requestCode and reset use. requestCode types a number and
 * taps the code button. reset fills the code and both password fields, then taps the reset button.
 * Both return the next toast text, so a test compares it with a string resource. The backend's
 * lastCode supplies the code the server sent, so no SMS is read.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.LoginTest.ACCOUNT;
import static com.dorrivel.dorrivel.LoginTest.PSW;
import static com.dorrivel.dorrivel.LoginTest.logIn;
import static com.dorrivel.dorrivel.LoginTest.openLogin;
import static com.dorrivel.dorrivel.LoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Forgotten password, from the login screen's link: a code for the number, a new password, then a
// login with it.
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	private static final String NEW_PSW = "fresh7890";

	/**
	 * Set by openForget, and used by every helper and check after it.
	 */
	private DorrivelHost mHost;

	@Test
	public void resetWithTheSmsCodeThenLogInWithTheNewPassword() throws Exception {
		ForgetPasswordActivity forget = openForget();
		// The reset button stays disabled until a code has been sent for the number.
		Button reset = (Button) forget.findViewById(R.id.forget_password_get_password);
		assertFalse(reset.isEnabled());
		assertEquals(string(R.string.forget_password_get_identify_success), requestCode(forget, ACCOUNT));
		assertTrue(reset.isEnabled());

		// A wrong code gets the app's message; the reset waits for a new code.
		String code = DorrivelHost.backend().lastCode(ACCOUNT);
		// Picks a code that cannot match the real one. If the server sent "1000", the test types
		// "1001"; otherwise it types "1000".
		assertEquals(string(R.string.error_identify), reset(forget, code.equals("1000") ? "1001" : "1000", NEW_PSW, NEW_PSW));
		// A refused code disables the reset button again, so a new code has to be requested.
		assertFalse(reset.isEnabled());
		assertSame(forget, mHost.current());

		assertEquals(string(R.string.forget_password_get_identify_success), requestCode(forget, ACCOUNT));
		assertEquals(string(R.string.forget_password_get_password_success),
				reset(forget, DorrivelHost.backend().lastCode(ACCOUNT), NEW_PSW, NEW_PSW));
		// A successful reset goes back to the login screen and finishes this one.
		LoginActivity login = mHost.waitFor(LoginActivity.class, 10000);
		assertTrue(forget.isFinishing());

		logIn(login, ACCOUNT, PSW);
		// The old password no longer works after the reset.
		assertEquals(string(R.string.account_or_password_err), toast(mHost, 20000));
		logIn(login, ACCOUNT, NEW_PSW);
		LoginTest.skipIntro(mHost);
	}

	// A number that is no mobile number is refused on the phone; one without an account by the server.
	@Test
	public void badOrUnknownNumberGetsNoCode() throws Exception {
		ForgetPasswordActivity forget = openForget();
		// Ten digits, one fewer than the other numbers here, so the phone refuses it before
		// anything goes out.
		assertEquals(string(R.string.invalid_account), requestCode(forget, "1390000000"));
		assertEquals(string(R.string.forget_password_get_identify_fail_not_find), requestCode(forget, "13900000099"));
		// The server recorded no code for a number without an account.
		assertNull(DorrivelHost.backend().lastCode("13900000099"));
		assertFalse(forget.findViewById(R.id.forget_password_get_password).isEnabled());
	}

	// No code, a short password or two different ones: the message, and nothing goes out (the stand-in
	// takes any new password with the right code, and a code works only once).
	@Test
	public void codeAndNewPasswordAreCheckedBeforeTheResetGoesOut() throws Exception {
		ForgetPasswordActivity forget = openForget();
		String account = "13900000002";
		requestCode(forget, account);
		String code = DorrivelHost.backend().lastCode(account);
		assertEquals(string(R.string.no_identify), reset(forget, "", NEW_PSW, NEW_PSW));
		assertEquals(string(R.string.invalid_password), reset(forget, code, "abc12", "abc12"));
		assertEquals(string(R.string.password_not_match), reset(forget, code, NEW_PSW, "other7890"));
		assertSame(forget, mHost.current());

		// The same code still works after the three refusals, which shows none of them reached the
		// server.
		assertEquals(string(R.string.forget_password_get_password_success), reset(forget, code, NEW_PSW, NEW_PSW));
	}

	private ForgetPasswordActivity openForget() throws Exception {
		mHost = new DorrivelHost();
		mHost.launch();
		openLogin(mHost).findViewById(R.id.forget_password).performClick();
		return mHost.waitFor(ForgetPasswordActivity.class, 10000);
	}

	private String requestCode(ForgetPasswordActivity forget, String number) throws Exception {
		((EditText) forget.findViewById(R.id.forget_password_phone)).setText(number);
		// Clears earlier toasts so that the toast returned is the answer to this tap.
		ShadowToast.reset();
		button(forget, R.string.forget_password_get_identify).performClick();
		return toast(mHost, 20000);
	}

	private String reset(ForgetPasswordActivity forget, String code, String psw, String again) throws Exception {
		((EditText) forget.findViewById(R.id.forget_password_identify)).setText(code);
		((EditText) forget.findViewById(R.id.forget_password_new_password)).setText(psw);
		((EditText) forget.findViewById(R.id.forget_password_new_password_conform)).setText(again);
		// Same reason as in requestCode: only the toast from this tap should be read.
		ShadowToast.reset();
		forget.findViewById(R.id.forget_password_get_password).performClick();
		return toast(mHost, 20000);
	}
}
