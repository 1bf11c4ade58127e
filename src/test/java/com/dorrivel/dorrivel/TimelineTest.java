package com.dorrivel.dorrivel;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The home timeline (HomeActivity) and one service's messages (CompanyActivity): 400 requests by
// anchor and flag, newer ones on a pull down, older ones on a pull up (the local page, then the
// server). The pulls call DorrivelMessageListView.RefreshListView as its touch handling does.
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	private DorrivelHost mHost;

	@Test
	public void homePullsNewerAndPagesOlderFromTheServer() throws Exception {
		// A new start: the previous one's process (and its connection) ends first.
		mHost = new DorrivelHost();
		int books = DorrivelHost.backend().serviceId("South Town Books");
		AdminPhone admin = new AdminPhone("13900000002", "seed123456");
		for (int i = 1; i <= 24; i++) {
			admin.publish(books, "Book of the day " + i, null);
		}
		MainTabActivity main = launchAs("13900000001", 1);
		final HomeActivity home = (HomeActivity) tab(main);
		// Only the own service is followed: its three messages.
		mHost.until(() -> home.getContentValuesList().size() == 3);

		CompanyDetailActivity card = follow(main, books);
		DorrivelMessageListView list = (DorrivelMessageListView) home.mListView;
		// After a follow the pull down reloads from the start: the newest page of 3 + 2 + 24.
		list.RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		mHost.until(() -> home.getContentValuesList().size() == 25);
		assertEquals("Book of the day 24", content(home, 0));
		// Pulls up: nothing more is stored, so the server pages on from the oldest shown.
		list.RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		mHost.until(() -> home.getContentValuesList().size() == 29);
		assertEquals("New this week: tomato beef noodles, come and try them!", content(home, 28));
		list.RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		mHost.until(() -> home.getString(R.string.no_more_message).equals(ShadowToast.getTextOfLatestToast()));

		admin.publish(books, "Signed copies this weekend.", null);
		list.RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		mHost.until(() -> home.getContentValuesList().size() == 30);
		assertEquals("Signed copies this weekend.", content(home, 0));
		assertEquals("您有1条更新", ShadowToast.getTextOfLatestToast());
		admin.close();

		// Unfollowing both services empties the list; after the pull down's reload nothing is stored,
		// so a pull up asks the server from the start (anchor 0): nothing more. The own service is
		// followed again for the other test's admin.
		int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		unfollow(card);
		CompanyDetailActivity.showActivity(main, noodles);
		unfollow(mHost.waitFor(CompanyDetailActivity.class, 10000));
		ShadowToast.reset();
		list.RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		mHost.until(() -> home.getString(R.string.no_new_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, home.getContentValuesList().size());
		list.RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		mHost.until(() -> home.getString(R.string.no_more_message).equals(ShadowToast.getTextOfLatestToast()));
		follow(main, noodles);
	}

	@Test
	public void oneServicePagesItsStoredMessagesBeforeTheServer() throws Exception {
		// A new start: the previous one's process (and its connection) ends first.
		mHost = new DorrivelHost();
		final int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		AdminPhone admin = new AdminPhone("13900000001", "seed123456");
		for (int i = 1; i <= 25; i++) {
			admin.publish(noodles, "Noodle of the day " + i, null);
		}
		admin.close();
		MainTabActivity main = launchAs("13900000002", 0);
		CompanyDetailActivity card = follow(main, noodles);

		// The message count on the card opens the service's messages: the newest 25 from the server.
		card.findViewById(R.id.company_detail_message_count_layout).performClick();
		final CompanyActivity first = mHost.waitFor(CompanyActivity.class, 10000);
		assertEquals("Old Street Noodles", ((TextView) first.findViewById(R.id.company_title)).getText().toString());
		mHost.until(() -> first.getContentValuesList().size() == 25);
		((DorrivelMessageListView) first.mListView).RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		mHost.until(() -> first.getContentValuesList().size() == 28);
		assertEquals("New this week: tomato beef noodles, come and try them!", content(first, 27));
		first.TitleButtonReturn(null);

		// Opened again, it shows the stored page, and a pull up adds the rest from storage at once.
		mHost.waitFor(CompanyDetailActivity.class, 5000).findViewById(R.id.company_detail_message_count_layout)
				.performClick();
		final CompanyActivity again = mHost.waitFor(CompanyActivity.class, 10000);
		assertEquals(25, again.getContentValuesList().size());
		((DorrivelMessageListView) again.mListView).RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		assertEquals(28, again.getContentValuesList().size());
		assertEquals("New this week: tomato beef noodles, come and try them!", content(again, 27));

		// The admin moves the follower to a new group: the next pull down asks from the start
		// (anchor 0) and keeps only what that group receives, nothing yet.
		DorrivelHost.backend().moveToGroup(noodles, "13900000002",
				DorrivelHost.backend().addGroup(noodles, "Regulars", 0));
		mHost.until(() -> groupChangeFlag(noodles) == 1);
		((DorrivelMessageListView) again.mListView).RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		mHost.until(() -> again.getContentValuesList().isEmpty());
		assertEquals(again.getString(R.string.no_new_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, groupChangeFlag(noodles));
		// Pulled up while empty, with nothing stored: the server is asked from the start too.
		ShadowToast.reset();
		((DorrivelMessageListView) again.mListView).RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		mHost.until(() -> again.getString(R.string.no_more_message).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int groupChangeFlag(int serviceId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] { "*" },
				"Enterprise.[EnterpriseId]=" + serviceId, null, null);
		c.moveToFirst();
		int flag = c.getInt(c.getColumnIndex("GroupChangeFlag"));
		c.close();
		return flag;
	}

	private MainTabActivity launchAs(String account, int followedTab) throws Exception {
		mHost.launchAs(account, followedTab);
		return mHost.waitFor(MainTabActivity.class, 20000);
	}

	/** Follows the service on its business card, which stays open. */
	private CompanyDetailActivity follow(MainTabActivity main, int serviceId) throws Exception {
		CompanyDetailActivity.showActivity(main, serviceId);
		final CompanyDetailActivity card = mHost.waitFor(CompanyDetailActivity.class, 10000);
		mHost.until(() -> ((TextView) card.findViewById(R.id.company_detail_name)).getText().length() > 0);
		card.findViewById(R.id.company_detail_follow).performClick();
		mHost.until(() -> card.getString(R.string.company_detail_unfollow)
				.equals(((TextView) card.findViewById(R.id.company_detail_follow)).getText().toString()));
		return card;
	}

	/** Unfollows the service on its open business card, confirming the question. */
	private void unfollow(final CompanyDetailActivity card) throws Exception {
		mHost.until(() -> card.getString(R.string.company_detail_unfollow)
				.equals(((TextView) card.findViewById(R.id.company_detail_follow)).getText().toString()));
		card.findViewById(R.id.company_detail_follow).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.until(() -> card.getString(R.string.company_detail_follow)
				.equals(((TextView) card.findViewById(R.id.company_detail_follow)).getText().toString()));
	}

	/** The activity of the current tab of the followed main tab. */
	private static android.app.Activity tab(MainTabActivity main) {
		android.widget.TabHost tabs = (android.widget.TabHost) main.mLocalActivityManager.getCurrentActivity()
				.findViewById(R.id.followed_main_tabhost);
		return (android.app.Activity) ((android.view.ViewGroup) tabs.getCurrentView()
				.findViewById(android.R.id.content)).getChildAt(0).getContext();
	}

	private static String content(MessageListCommonActivity screen, int row) {
		return screen.getContentValuesList().get(row).getAsString("MessageContent");
	}

}
