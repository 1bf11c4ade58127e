package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.ps.DorrivelPSCreateWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGradeWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.ps.DorrivelPSUACBase;
import com.dorrivel.dorrivel.util.HorizontalListView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// A service's business card, logged in as 13900000001, the owner of Old Street Noodles.
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

	/**
	 * Sent as the service's web address and expected back both on the card and as the browser's
	 * URL extra.
	 */
	private static final String HOME_PAGE = "www.oldstreet.example";

	@Test
	public void cardFromAMessageShowsTheServiceAndOpensPicturesWebPageMapAndPhone() throws Exception {
		DorrivelHost host = new DorrivelHost();
		// The followed services' messages (home) open first.
		MainTabActivity main = start(host, 1);
		int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		// The owner adds a picture and a web page, and rates it.
		uploadPicture(noodles);
		// Passing noodles as the last argument ties the request to the existing service, and its
		// phone, home page and address are the values the card is compared with below.
		send(new DorrivelPSCreateWIServiceReq("Old Street Noodles", 1, "Old Street Catering Ltd.", "010-88886666", HOME_PAGE,
				"12 Old Street", "Hand-made noodles for thirty years, made fresh every day.", "", false, "", "", (byte) 1, noodles));
		// The grade of 4 is expected back on the card's rating bar, within 0.01.
		send(new DorrivelPSGradeWIServiceReq(noodles, 4f));

		// The followed tab holds its own TabHost, whose current view is the message list that
		// start(host, 1) selected.
		final TabHost followed = (TabHost) main.mLocalActivityManager.getCurrentActivity().findViewById(R.id.followed_main_tabhost);
		// Waits for the followed list to bind a row with a service logo before anything is
		// clicked.
		SquareTest.until(host, () -> followed.getCurrentView().findViewById(R.id.headimage) != null);
		View logo = followed.getCurrentView().findViewById(R.id.headimage);
		// The logo is tagged with the service id, checked before it is used to open the card.
		assertEquals(noodles, logo.getTag());
		logo.performClick();
		final CompanyDetailActivity card = host.waitFor(CompanyDetailActivity.class, 5000);
		// Waiting for the home page sent above means the card shows the updated service before the
		// other fields are compared.
		SquareTest.until(host, () -> text(card, R.id.company_detail_web).equals(HOME_PAGE));
		assertEquals("Old Street Noodles", text(card, R.id.company_detail_name));
		assertEquals("Old Street Catering Ltd.", text(card, R.id.company_detail_company_name));
		assertEquals("Food", text(card, R.id.org_category));
		assertEquals(card.getString(R.string.org_service_id) + noodles, text(card, R.id.org_serciceID));
		assertEquals("010-88886666", text(card, R.id.company_detail_tel));
		assertEquals("12 Old Street", text(card, R.id.company_detail_address));
		assertEquals("3", text(card, R.id.company_detail_dorrivel_count));
		assertEquals("1", text(card, R.id.company_detail_followed_count));
		assertEquals(4f, ((RatingBar) card.findViewById(R.id.company_detail_rating_bar_grade)).getRating(), 0.01f);
		// The stand-in sends no tags.
		assertEquals("", text(card, R.id.company_detail_tag));

		final HorizontalListView pictures = (HorizontalListView) card.findViewById(R.id.company_detail_picture_list);
		assertEquals(View.VISIBLE, card.findViewById(R.id.company_detail_picture_wall_layout).getVisibility());
		// Exactly one child is expected because uploadPicture stored a single picture.
		SquareTest.until(host, () -> pictures.getChildCount() == 1);
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		DorrivelGalleryActivity gallery = host.waitFor(DorrivelGalleryActivity.class, 5000);
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.gallery_gallery)).getCount());
		// The delete control stays hidden in the gallery opened from this card.
		assertEquals(View.GONE, gallery.findViewById(R.id.gallery_delete).getVisibility());
		gallery.onBackPressed();
		host.waitFor(CompanyDetailActivity.class, 5000);

		card.findViewById(R.id.company_detail_web).performClick();
		// The web link opens the in-app browser with the home page unchanged as its URL extra.
		assertEquals(HOME_PAGE, host.waitFor(BroswerActivity.class, 5000).getIntent().getStringExtra(BroswerActivity.EXTRA_BROSWER_URL));
		host.current().onBackPressed();
		host.waitFor(CompanyDetailActivity.class, 5000);
		card.findViewById(R.id.company_detail_address).performClick();
		// The address opens the browser on a maps query made by appending the address as it
		// stands, its spaces left unescaped.
		assertEquals("http://maps.google.com/maps?q=12 Old Street",
				host.waitFor(BroswerActivity.class, 5000).getIntent().getStringExtra(BroswerActivity.EXTRA_BROSWER_URL));
		host.current().onBackPressed();
		host.waitFor(CompanyDetailActivity.class, 5000);

		card.findViewById(R.id.company_detail_tel).performClick();
		// The dialer is another app: the host starts only the app's own activities, so the call is taken here.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is dialled exactly as the card shows it.
		assertEquals("tel:010-88886666", call.getDataString());

		// The message count of a followed service opens its messages.
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		host.waitFor(CompanyActivity.class, 5000);
	}

	// SubscribedFlag of the card (4131): 1 following, 0 not, 2 waiting for the service's review.
	@Test
	public void followButtonShowsTheSubscribedFlag() throws Exception {
		DorrivelHost host = new DorrivelHost();
		// Tab 0 here, because this test reaches cards through ServiceSteps on the square rather
		// than through the message list.
		MainTabActivity main = start(host, 0);
		CompanyDetailActivity card = ServiceSteps.openCard(host, main, DorrivelHost.backend().serviceId("Old Street Noodles"));
		assertEquals(card.getString(R.string.company_detail_unfollow), text(card, R.id.company_detail_follow));
		card.onBackPressed();
		// Leaving the card returns to the square search, which must also be closed to get back to
		// the main tabs.
		host.waitFor(WiSquareSearchActivity.class, 5000).onBackPressed();
		host.waitFor(MainTabActivity.class, 5000);

		int club = DorrivelHost.backend().serviceId("South Town Reading Club");
		card = ServiceSteps.openCard(host, main, club);
		final Button follow = (Button) card.findViewById(R.id.company_detail_follow);
		assertEquals(card.getString(R.string.company_detail_follow), follow.getText().toString());
		assertTrue(follow.isClickable());
		follow.performClick();
		// The button stops being clickable once the follow reply arrives, and this club's reply is
		// the waiting-for-review state.
		SquareTest.until(host, () -> !follow.isClickable());
		assertEquals(card.getString(R.string.company_detail_wait_verify), follow.getText().toString());
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		// While the follow waits for review, the message count answers with the verification
		// toast.
		assertEquals(card.getString(R.string.company_detail_alert_verify), ShadowToast.getTextOfLatestToast());

		// A new card shows the flag of its own reply.
		card.onBackPressed();
		host.waitFor(WiSquareSearchActivity.class, 5000).onBackPressed();
		host.waitFor(MainTabActivity.class, 5000);
		// A new card takes the flag from its own reply, so the waiting state comes from the
		// server, not from the previous card.
		card = ServiceSteps.openCard(host, main, club);
		assertEquals(card.getString(R.string.company_detail_wait_verify), text(card, R.id.company_detail_follow));
		assertFalse(card.findViewById(R.id.company_detail_follow).isClickable());
	}

	private static MainTabActivity start(DorrivelHost host, int followedTab) throws Exception {
		// The followedTab value picks which view the followed tab opens on.
		host.launchAs("13900000001", followedTab);
		return host.waitFor(MainTabActivity.class, 20000);
	}

	/** The owner's upload of a picture to the service's picture wall, as the card's own upload does it. */
	private static void uploadPicture(int serviceId) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// An error id of 0 is the only accepted result; the owner's logon token from
		// DorrivelService authorises the upload.
		assertEquals(0, DorrivelPSUploadImage.uploadImage(DorrivelNet.DORRIVEL_UPLOAD_PICTURE_URL, (byte) 2, (byte) 1,
				DorrivelService.getLogonToken(RuntimeEnvironment.getApplication()), jpeg.toByteArray(), serviceId, 0).mErrorId);
	}

	private static void send(DorrivelPSUACBase request) {
		// Replies go to a bare main-looper Handler that ignores them, so the effects are checked
		// later on the card itself.
		DorrivelActivityBase.sendMsgToServer(new DorrivelNetMsg(request, new Messenger(new Handler(Looper.getMainLooper()))));
	}

}
