package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J28 About, from the More tab; and the screens the code declares but nothing starts
// (SettingUpdateActivity, WeiboBoundActivity, WeiboBoundResultActivity), started from there.
@RunWith(RobolectricTestRunner.class)
public class AboutTest {


	@Test
	public void aboutShowsTheVersionAndTheDeclaredScreensOpenAndClose() throws Exception {
		DorrivelHost host = ProfileTest.start();
		SettingActivity setting = ProfileTest.openSettings(host);
		ProfileTest.row(setting, R.id.ListView3, 0);
		SettingAboutActivity about = host.waitFor(SettingAboutActivity.class, 5000);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.setting_about_version)).getText().toString());
		button(about, R.string.back).performClick();
		assertTrue(about.isFinishing());

		// Only their back buttons act; the other buttons leave the screen as it is.
		Activity update = open(host, setting, SettingUpdateActivity.class);
		button(update, R.string.back).performClick();
		assertTrue(update.isFinishing());
		Activity bound = open(host, setting, WeiboBoundActivity.class);
		button(bound, R.string.weibo_bound).performClick();
		assertFalse(bound.isFinishing());
		button(bound, R.string.back).performClick();
		assertTrue(bound.isFinishing());
		Activity result = open(host, setting, WeiboBoundResultActivity.class);
		button(result, R.string.weibo_bound_cancel).performClick();
		button(result, R.string.weibo_bound_modify).performClick();
		assertFalse(result.isFinishing());
		button(result, R.string.back).performClick();
		assertTrue(result.isFinishing());
	}

	private static Activity open(DorrivelHost host, Activity from, Class<? extends Activity> screen) throws Exception {
		from.startActivity(new Intent(from, screen));
		return host.waitFor(screen, 5000);
	}
}
