package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.ServiceSteps.ADMIN;
import static com.dorrivel.dorrivel.ServiceSteps.FOLLOWER;
import static com.dorrivel.dorrivel.ServiceSteps.row;
import static com.dorrivel.dorrivel.ServiceSteps.subscribed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivel.backend.DorrivelBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Follow / unfollow a service on its business card (CompanyDetailActivity), reached through the
// square's search by service id, against the stand-in; a service that reviews its followers.
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

	@Test
	public void followByTheMessageCountThenUnfollowByTheButton() throws Exception {
		int books = DorrivelHost.backend().serviceId("South Town Books");
		ServiceSteps user = new ServiceSteps(FOLLOWER);
		CompanyDetailActivity card = user.openCard(books);
		Button follow = (Button) card.findViewById(R.id.company_detail_follow);
		assertEquals(string(R.string.company_detail_follow), follow.getText().toString());

		// Not followed: the message count asks to follow first.
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		user.confirm(R.string.company_detail_alert_follow);
		user.waitForText(follow, R.string.company_detail_unfollow);
		assertEquals(1, subscribed(books));
		// The stand-in keeps it: the card fetched anew counts one follower more.
		TextView followers = (TextView) card.findViewById(R.id.company_detail_followed_count);
		assertEquals("1", followers.getText().toString());
		button(card, R.string.update).performClick();
		user.waitForText(followers, "2");
		assertEquals(string(R.string.company_detail_unfollow), follow.getText().toString());
		// Followed: the message count opens the service's messages.
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		user.host.waitFor(CompanyActivity.class, 5000).onBackPressed();
		user.host.waitFor(CompanyDetailActivity.class, 5000);

		// The button asks before unfollowing.
		follow.performClick();
		user.confirm(R.string.company_detail_alert_unfollow);
		user.waitForText(follow, R.string.company_detail_follow);
		assertEquals(0, subscribed(books));
		button(card, R.string.update).performClick();
		user.waitForText(followers, "1");
		assertEquals(string(R.string.company_detail_follow), follow.getText().toString());
	}

	@Test
	public void aReviewingServiceLeavesTheFollowerWaitingAndItsAdminSeesTheRequest() throws Exception {
		int club = DorrivelHost.backend().serviceId("South Town Reading Club");
		ServiceSteps user = new ServiceSteps(FOLLOWER);
		CompanyDetailActivity card = user.openCard(club);
		Button follow = (Button) card.findViewById(R.id.company_detail_follow);
		follow.performClick();
		user.waitForText(follow, R.string.company_detail_wait_verify);
		assertEquals("South Town Reading Club" + string(R.string.company_detail_subscribed_verify),
				ShadowToast.getTextOfLatestToast());
		assertEquals(2, subscribed(club));
		// Waiting (flag 2): the button does nothing, the message count only explains.
		assertFalse(follow.isClickable());
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		assertEquals(string(R.string.company_detail_alert_verify), ShadowToast.getTextOfLatestToast());

		// The admin logs in on this phone: the request is among its system messages, with no button.
		user.backToTabs();
		user.switchAccount(ADMIN);
		ListView list = (ListView) user.openSystemMessages().findViewById(R.id.system_message_list);
		View request = row(list, "Old Street Noodles asks to follow South Town Reading Club, waiting for review");
		assertEquals(View.GONE, request.findViewById(R.id.accept_or_link).getVisibility());
	}

	// ---- rules: flags 0 and 3 offer to follow; a refusal (-11); following marks the invitation done ----

	@Test
	public void aRefusingServiceSaysSoButItsInvitationIsFollowedAndMarkedDone() throws Exception {
		DorrivelBackend backend = DorrivelHost.backend();
		int noodles = backend.serviceId("Old Street Noodles");
		ServiceSteps user = new ServiceSteps(ADMIN);
		CompanyDetailActivity card = user.openCard(noodles);
		Button follow = (Button) card.findViewById(R.id.company_detail_follow);
		backend.setFollowPolicy(noodles, 2);
		try {
			follow.performClick();
			user.waitForToast(string(R.string.service_forbid_follow));
			assertEquals(string(R.string.company_detail_follow), follow.getText().toString());

			// Invited (flag 3): the card opened anew offers to follow as for flag 0, and the invitation
			// lets the follower through.
			backend.invite(noodles, ADMIN);
			user.backToTabs();
			card = user.openCard(noodles);
			follow = (Button) card.findViewById(R.id.company_detail_follow);
			assertEquals(3, subscribed(noodles));
			assertEquals(string(R.string.company_detail_follow), follow.getText().toString());
			card.findViewById(R.id.company_detail_message_count_layout).performClick();
			user.confirm(R.string.company_detail_alert_follow);
			user.waitForText(follow, R.string.company_detail_unfollow);
			assertEquals(1, subscribed(noodles));
		} finally {
			backend.setFollowPolicy(noodles, 0);
		}

		// The invitation among the system messages is done: nothing left to accept.
		user.backToTabs();
		ListView list = (ListView) user.openSystemMessages().findViewById(R.id.system_message_list);
		Button accept = (Button) row(list, "Old Street Noodles invites you to follow it").findViewById(R.id.accept_or_link);
		assertEquals(string(R.string.system_message_accepted), accept.getText().toString());
		assertFalse(accept.isEnabled());
	}
}
