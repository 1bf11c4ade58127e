package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.util.SinaWeiboUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Bind and unbind Weibo from the More tab (SinaWeiboUtil and the Weibo stand-in's allow dialog),
// and the log-out that unbinds it.
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {

	@Before
	public void freshWeibo() {
		// SinaWeiboUtil is a singleton holding the first caller's application.
		ReflectionHelpers.setStaticField(SinaWeiboUtil.class, "mInstance", null);
	}

	@Test
	public void bindUnbindCancelAndLogOutUnbinding() throws Exception {
		DorrivelHost host = ProfileTest.start();
		SettingActivity setting = ProfileTest.openSettings(host);
		DorrivelProfile prefs = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());

		// Allowed at the stand-in: the token and its end (epoch seconds, a week on) are kept.
		ProfileTest.row(setting, R.id.ListView1, 2);
		answer(allowDialog(), DialogInterface.BUTTON_POSITIVE, R.string.weibo_bound_success);
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(prefs.getInt("expires_in", 0) - (now + 7 * 24 * 3600)) < 60);
		assertFalse(prefs.getString("access_token", "").isEmpty());

		// Bound: the row offers to unbind, which clears both.
		ProfileTest.row(setting, R.id.ListView1, 2);
		AlertDialog unbind = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.weibo_unbound_warning), shadowOf(unbind).getMessage().toString());
		answer(unbind, DialogInterface.BUTTON_POSITIVE, R.string.weibo_unbound_success);
		assertUnbound(prefs);

		// Cancelled at the stand-in: still unbound.
		ProfileTest.row(setting, R.id.ListView1, 2);
		answer(allowDialog(), DialogInterface.BUTTON_NEGATIVE, R.string.weibo_grant_cancel);
		assertUnbound(prefs);

		// Bound again, the log-out unbinds it and the app goes back to the welcome screen.
		ProfileTest.row(setting, R.id.ListView1, 2);
		answer(allowDialog(), DialogInterface.BUTTON_POSITIVE, R.string.weibo_bound_success);
		ProfileTest.row(setting, R.id.ListView2, 1);
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.logout_warning), shadowOf(logout).getMessage().toString());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(WelcomeActivity.class, 10000);
		assertUnbound(prefs);
	}

	// SettingActivity counts Weibo as bound while expires_in (epoch seconds) is above now: a binding
	// that ends now is bound again, not offered for unbinding.
	@Test
	public void expiredBindingIsBoundAgain() throws Exception {
		SettingActivity setting = ProfileTest.openSettings(ProfileTest.start());
		DorrivelProfile prefs = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());
		int now = (int) (System.currentTimeMillis() / 1000);
		prefs.setString("access_token", "old");
		prefs.setInt("expires_in", now);
		ProfileTest.row(setting, R.id.ListView1, 2);
		answer(allowDialog(), DialogInterface.BUTTON_POSITIVE, R.string.weibo_bound_success);
		assertTrue(prefs.getInt("expires_in", 0) > now);
		assertFalse("old".equals(prefs.getString("access_token", "")));
	}

	// SelectGroupActivity's Weibo sync box (publishing): with expires_in not above now, ticking it starts
	// the binding and the box is ticked once it is granted; with a live binding the tick just stays.
	@Test
	public void weiboSyncBoxBindsFirstUnlessTheBindingIsLive() throws Exception {
		new DorrivelHost();
		DorrivelProfile prefs = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());
		prefs.setInt("expires_in", (int) (System.currentTimeMillis() / 1000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGroupActivity.class)
				.putExtra(SelectGroupActivity.EXTRA_SERVICE_ID, 1).putExtra("group", new ArrayList<HashMap<String, Object>>());
		SelectGroupActivity select = Robolectric.buildActivity(SelectGroupActivity.class, intent).setup().get();
		CheckBox sync = (CheckBox) select.findViewById(R.id.weibo_sync_checkbox);
		sync.performClick();
		assertFalse(sync.isChecked());
		answer(allowDialog(), DialogInterface.BUTTON_POSITIVE, R.string.weibo_bound_success);
		assertTrue(sync.isChecked());

		sync.performClick();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		sync.performClick();
		assertTrue(sync.isChecked());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static AlertDialog allowDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Allow this app to post to Weibo?"));
		return d;
	}

	private static void answer(AlertDialog dialog, int which, int toast) {
		ShadowToast.reset();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(toast), ShadowToast.getTextOfLatestToast());
	}

	private static void assertUnbound(DorrivelProfile prefs) {
		assertEquals(0, prefs.getInt("expires_in", -1));
		assertEquals("", prefs.getString("access_token", null));
	}
}
