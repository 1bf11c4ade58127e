package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Check for updates: the More tab's update row and update hint, as the stand-in's policy reply
// (DorrivelBackend.setNewerClient) says, and the same reply at log-in (DorrivelService.updateHint).
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static final String URL = "http://127.0.0.1/dorrivel-2.0.apk";

	@After
	public void noNewerClient() throws Exception {
		DorrivelHost.backend().setNewerClient(null, null, null, false);
	}

	@Test
	public void updateRowSaysLatestThenOffersAnOptionalThenAForcedUpdate() throws Exception {
		DorrivelHost host = ProfileTest.start();
		SettingActivity setting = ProfileTest.openSettings(host);
		View hint = setting.findViewById(R.id.setting_update_hint);
		assertEquals(View.GONE, hint.getVisibility());
		ProfileTest.row(setting, R.id.ListView2, 2);
		waitForToast(host, R.string.update_latest);
		// The update list that the layout hides asks the same from its single row.
		ProfileTest.row(setting, R.id.ListView5, 0);
		waitForToast(host, R.string.update_latest);

		// Optional: the dialog offers the download, which opens in the browser; the hint is up.
		DorrivelHost.backend().setNewerClient("2.0", URL, "Faster sync", false);
		ProfileTest.row(setting, R.id.ListView2, 2);
		AlertDialog optional = waitForDialog(host, null);
		assertEquals("Faster sync", shadowOf(optional).getMessage().toString());
		assertEquals(string(R.string.update), optional.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(View.VISIBLE, hint.getVisibility());
		optional.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(URL, download.getDataString());
		assertFalse(optional.isShowing());

		// Forced, from the hint: both buttons leave the app, "Not now" without the download.
		DorrivelHost.backend().setNewerClient("2.1", URL, "Must update", true);
		hint.performClick();
		AlertDialog forced = waitForDialog(host, optional);
		assertEquals("Must update", shadowOf(forced).getMessage().toString());
		assertEquals(string(R.string.ok), forced.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertNull(exit(host, forced, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(DorrivelService.STATE_EXIT, DorrivelService.getState());
	}

	// At log-in an optional update (flag 0) lets the log-in go on and puts up the hint, until a check
	// finds no newer version (flag -1).
	@Test
	public void optionalUpdateAtLoginKeepsTheHintUntilACheckFindsNone() throws Exception {
		DorrivelHost.backend().setNewerClient("2.0", URL, "Faster sync", false);
		DorrivelHost host = ProfileTest.start();
		SettingActivity setting = ProfileTest.openSettings(host);
		View hint = setting.findViewById(R.id.setting_update_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		DorrivelHost.backend().setNewerClient(null, null, null, false);
		hint.performClick();
		waitForToast(host, R.string.update_latest);
		assertEquals(View.GONE, hint.getVisibility());
	}

	// At log-in a forced update (flag 1) holds the log-in behind the service's dialog and releases the
	// login lock; OK opens the download and leaves the app.
	@Test
	public void forcedUpdateAtLoginHoldsTheLoginBehindItsDialog() throws Exception {
		DorrivelHost.backend().setNewerClient("2.1", URL, "Must update", true);
		DorrivelHost host = ProfileTest.start();
		AlertDialog forced = waitForDialog(host, null);
		assertEquals("Must update", shadowOf(forced).getMessage().toString());
		assertEquals(LogoActivity.class, host.current().getClass());
		assertNull(DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()));
		assertFalse(DorrivelService.getLoginReqLock());
		assertEquals(URL, exit(host, forced, DialogInterface.BUTTON_POSITIVE).getDataString());
	}

	private static AlertDialog waitForDialog(DorrivelHost host, AlertDialog previous) throws Exception {
		for (int i = 0; i < 250; i++) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != previous && d.isShowing()) {
				return d;
			}
			host.run(40);
		}
		throw new AssertionError("no dialog");
	}

	private static void waitForToast(DorrivelHost host, int id) throws Exception {
		ShadowToast.reset();
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			host.run(40);
		}
		assertEquals(string(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Taps the dialog's button and runs the app until DorrivelService.exitDorrivel's System.exit(0),
	 * refused here. Returns the activity the button started (the browser), or null.
	 */
	private static Intent exit(DorrivelHost host, AlertDialog dialog, int which) throws Exception {
		assertEquals(0, host.exitAfter(() -> dialog.getButton(which).performClick()));
		return host.otherApp();
	}
}
