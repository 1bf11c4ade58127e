/*
 * Drives the About screen: the app is started and its settings opened through ProfileTest's
 * helpers, then the first row of the about list opens SettingAboutActivity, whose version line is
 * checked before its back button must finish it.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// About, from the More tab.
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsTheVersionAndBackClosesIt() throws Exception {
		DorrivelHost host = ProfileTest.start();
		SettingActivity setting = ProfileTest.openSettings(host);
		// Row 0 of ListView3 is the entry expected to open About, which the wait below confirms.
		ProfileTest.row(setting, R.id.ListView3, 0);
		SettingAboutActivity about = host.waitFor(SettingAboutActivity.class, 5000);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.setting_about_version)).getText().toString());
		button(about, R.string.back).performClick();
		assertTrue(about.isFinishing());
	}
}
