package com.dorrivel.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelIPAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The first start on a fresh install, through LogoActivity and DorrivelService, against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void freshInstallFetchesNavAndPolicyThenOpensWelcome() throws Exception {
		DorrivelHost host = new DorrivelHost();
		assertEquals(LogoActivity.class, host.launch().getClass());

		WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 15000);
		// One of the welcome images from assets replaces the layout's plain background.
		ImageView image = (ImageView) welcome.findViewById(R.id.welcome_image);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		DorrivelIPAddress gateway = new DorrivelDB(RuntimeEnvironment.getApplication()).getGateway();
		assertEquals("127.0.0.1", gateway.getIP());
		assertEquals(DorrivelHost.backend().gatewayPort(), gateway.getPort());
		// The policy reply moved the service on to login.
		assertEquals(DorrivelService.STATE_PRELOGIN, DorrivelService.getState());
	}
}
