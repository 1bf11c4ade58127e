/*
 * Rates and reports a service from its business card, which is opened as the follower account
 * through ServiceSteps. openGrade taps Rate and takes the popup most recently shown in the
 * application. The tests set the stars on that popup's RatingBar and confirm or cancel. Reporting
 * opens CommonEditActivity. Its result is handed back to the card by hand through the card's
 * shadow, and only then does the card send the report and show the toast. The last test uses a
 * service id the server does not know, to reach both failure toasts.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.ServiceSteps.FOLLOWER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Rate a service (gradeClick, the CustomRatingBar popup, 500) and report it (reportClick,
// CommonEditActivity, 510) from its business card, against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class GradeReportTest {

	@Test
	public void rateThenReportTheService() throws Exception {
		// Looks up the service's id by name from the backend, rather than fixing a number.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		ServiceSteps user = new ServiceSteps(FOLLOWER);
		CompanyDetailActivity card = user.openCard(books);

		PopupWindow popup = openGrade(card);
		((RatingBar) popup.getContentView().findViewById(R.id.popup_grade)).setRating(4);
		popup.getContentView().findViewById(R.id.popup_grade_ok).performClick();
		// A confirmed rating closes the popup at once, before the server's reply comes.
		assertFalse(popup.isShowing());
		user.waitForToast(string(R.string.grade_success));
		// The stand-in keeps the grade: the card fetched anew shows it.
		button(card, R.string.update).performClick();
		// Gives the fetch started by the refresh time to answer before the card's rating bar is
		// read.
		user.host.run(1000);
		// Compared as floats with a small tolerance, since RatingBar keeps the rating as a float.
		assertEquals(4f, ((RatingBar) card.findViewById(R.id.company_detail_rating_bar_grade)).getRating(), 0.01f);

		button(card, R.string.report).performClick();
		CommonEditActivity edit = user.host.waitFor(CommonEditActivity.class, 5000);
		assertEquals(string(R.string.report_reason), ((TextView) edit.findViewById(R.id.common_edit_title)).getText().toString());
		EditText reason = (EditText) edit.findViewById(R.id.common_edittext);
		assertEquals(string(R.string.report_hint), reason.getHint().toString());
		// With the reason still empty, all 500 characters remain.
		assertEquals("500", ((TextView) edit.findViewById(R.id.msg_remain_char_count)).getText().toString());
		reason.setText("Sells books it does not have");
		edit.findViewById(R.id.common_edit_right_button).performClick();
		// Tapping the right button finishes the edit screen and leaves its result for the caller.
		assertTrue(edit.isFinishing());
		// The host hands no result back: the card gets the edit screen's result as the phone would give it.
		shadowOf(card).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		user.waitForToast(string(R.string.report_success));
	}

	// ---- rules ------------------------------------------------------------------------------------

	@Test
	public void theRatingPopupShowsTheStarsRefusesNoStarAndCancels() throws Exception {
		ServiceSteps user = new ServiceSteps(FOLLOWER);
		CompanyDetailActivity card = user.openCard(DorrivelHost.backend().serviceId("Old Street Noodles"));
		PopupWindow popup = openGrade(card);
		RatingBar stars = (RatingBar) popup.getContentView().findViewById(R.id.popup_grade);
		// The image above the stars that changes with each whole-star rating.
		ImageView picture = (ImageView) popup.getContentView().findViewById(R.id.grade_ugly_bg);

		// Each whole star has its picture: star n shows icon_star_set_n.
		stars.setRating(3);
		// getCreatedFromResId tells which drawable resource the image was last given.
		assertEquals(R.drawable.icon_star_set_3, shadowOf(picture.getDrawable()).getCreatedFromResId());
		stars.setRating(1);
		assertEquals(R.drawable.icon_star_set_1, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// No star: refused, the popup stays.
		stars.setRating(0);
		popup.getContentView().findViewById(R.id.popup_grade_ok).performClick();
		// Zero stars is refused on the phone with a toast, so no request goes out.
		assertEquals(string(R.string.grade_min), ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());

		popup.getContentView().findViewById(R.id.popup_grade_cancel).performClick();
		// Cancel closes the popup without sending a rating.
		assertFalse(popup.isShowing());
	}

	@Test
	public void aServiceTheServerNoLongerKnowsGetsTheFailureToasts() throws Exception {
		ServiceSteps user = new ServiceSteps(FOLLOWER);
		// Cards open from stored messages too, for services that may be gone by then.
		CompanyDetailActivity.showActivity(user.main, 999999);
		CompanyDetailActivity card = user.host.waitFor(CompanyDetailActivity.class, 5000);
		// Lets the card's fetch for the unknown id finish before the buttons are used.
		user.host.run(1000);

		PopupWindow popup = openGrade(card);
		((RatingBar) popup.getContentView().findViewById(R.id.popup_grade)).setRating(2);
		popup.getContentView().findViewById(R.id.popup_grade_ok).performClick();
		// The server's refusal of the rating for an unknown service shows the grade failure toast.
		user.waitForToast(string(R.string.grade_fail));

		button(card, R.string.report).performClick();
		CommonEditActivity edit = user.host.waitFor(CommonEditActivity.class, 5000);
		((EditText) edit.findViewById(R.id.common_edittext)).setText("Gone");
		edit.findViewById(R.id.common_edit_right_button).performClick();
		// Same hand-over of the edit screen's result as in the first test. Without it the card
		// never sends the report.
		shadowOf(card).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		user.waitForToast(string(R.string.report_fail));
	}

	/** The user taps Rate: the rating popup shows. */
	private PopupWindow openGrade(Activity card) {
		button(card, R.string.grade).performClick();
		// Any popup the app shows is recorded by Robolectric, so the latest one is the rating
		// popup just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Asserting it is showing makes sure the later OK and Cancel clicks act on a visible
		// popup.
		assertTrue(popup.isShowing());
		return popup;
	}
}
