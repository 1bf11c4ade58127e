package com.dorrivel.dorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The followed tab (main tab 0): the followed services with their unread counts, the flip to the
// home timeline and back, and the title refresh, logged in as a seed account against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class FollowedTest {

	private DorrivelHost mHost;

	@Test
	public void followedGridCountsNewMessagesAndFlipsToHome() throws Exception {
		MainTabActivity main = launchAs("13900000001", 0);
		FollowedMainActivity followedMain = (FollowedMainActivity) main.mLocalActivityManager.getCurrentActivity();
		final GridView grid = (GridView) tab(followedMain).findViewById(R.id.followed_grid);
		assertEquals("Old Street Noodles", cell(grid, 0, R.id.followed_org_name));

		// Follow a second service on its business card.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		CompanyDetailActivity.showActivity(main, books);
		final CompanyDetailActivity card = mHost.waitFor(CompanyDetailActivity.class, 10000);
		mHost.until(() -> "South Town Books".equals(((TextView) card.findViewById(R.id.company_detail_name)).getText().toString()));
		card.findViewById(R.id.company_detail_follow).performClick();
		mHost.until(() -> grid.getAdapter().getCount() == 2);
		card.TitleButtonReturn(null);

		// Its admin publishes on another phone: the notice brings the unread count to the grid.
		AdminPhone admin = new AdminPhone("13900000002", "seed123456");
		admin.publish(books, "Poetry evening on Friday.", null);
		final int row = cellOf(grid, "South Town Books");
		mHost.until(() -> "1".equals(cell(grid, row, R.id.new_msg_count)));

		// The flip turns to the home timeline, which shows the new message, and is remembered.
		View flip = followedMain.findViewById(R.id.followed_main_switch);
		flip.performClick();
		final TabHost tabs = (TabHost) followedMain.findViewById(R.id.followed_main_tabhost);
		mHost.until(() -> tabs.getCurrentTab() == 1);
		final ListView home = (ListView) tab(followedMain).findViewById(android.R.id.list);
		mHost.until(() -> home.getAdapter().getCount() > 2);
		assertTrue(tab(followedMain) instanceof HomeActivity);
		assertEquals(1, DorrivelProfile.getInstance(main).getInt("defaultFollowedTab", 0));
		// Reading the latest messages clears the unread counts.
		mHost.until(() -> View.GONE == grid.getAdapter().getView(row, null, grid).findViewById(R.id.new_msg_count)
				.getVisibility());

		// The title refresh on the home side fetches what was published since.
		admin.publish(books, "The café opens at nine tomorrow.", null);
		followedMain.TitleButtonRefresh(null);
		mHost.until(() -> ((HomeActivity) tab(followedMain)).getContentValuesList().get(0).getAsString("MessageContent")
				.equals("The café opens at nine tomorrow."));

		flip.performClick();
		mHost.until(() -> tabs.getCurrentTab() == 0);
		assertEquals(0, DorrivelProfile.getInstance(main).getInt("defaultFollowedTab", 1));
		admin.close();
	}

	@Test
	public void homeOpensFirstWhenLeftThereAndUnreadCountsAddUpUntilOpened() throws Exception {
		// The flip was left on the home side: the next start opens there.
		MainTabActivity main = launchAs("13900000002", 1);
		final FollowedMainActivity followedMain = (FollowedMainActivity) main.mLocalActivityManager.getCurrentActivity();
		assertTrue(tab(followedMain) instanceof HomeActivity);

		int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		CompanyDetailActivity.showActivity(main, noodles);
		final CompanyDetailActivity card = mHost.waitFor(CompanyDetailActivity.class, 10000);
		mHost.until(() -> "Old Street Noodles".equals(((TextView) card.findViewById(R.id.company_detail_name)).getText().toString()));
		card.findViewById(R.id.company_detail_follow).performClick();
		mHost.until(() -> card.getString(R.string.company_detail_unfollow)
				.equals(((TextView) card.findViewById(R.id.company_detail_follow)).getText().toString()));
		card.TitleButtonReturn(null);
		followedMain.findViewById(R.id.followed_main_switch).performClick();
		final TabHost tabs = (TabHost) followedMain.findViewById(R.id.followed_main_tabhost);
		mHost.until(() -> tabs.getCurrentTab() == 0);
		final GridView grid = (GridView) tab(followedMain).findViewById(R.id.followed_grid);
		mHost.until(() -> grid.getAdapter().getCount() == 3);

		// Each new message's count is added to the stored one.
		AdminPhone admin = new AdminPhone("13900000001", "seed123456");
		final int row = cellOf(grid, "Old Street Noodles");
		admin.publish(noodles, "Cold noodles are back.", null);
		mHost.until(() -> "1".equals(cell(grid, row, R.id.new_msg_count)));
		admin.publish(noodles, "Closed on Monday.", null);
		mHost.until(() -> "2".equals(cell(grid, row, R.id.new_msg_count)));
		admin.close();

		// Opening the service clears its count and shows its messages, the new ones first.
		grid.performItemClick(null, row, row);
		final CompanyActivity messages = mHost.waitFor(CompanyActivity.class, 5000);
		assertEquals(null, cell(grid, row, R.id.new_msg_count));
		mHost.until(() -> messages.getContentValuesList().size() == 5);
		assertEquals("Closed on Monday.", messages.getContentValuesList().get(0).getAsString("MessageContent"));
	}

	private MainTabActivity launchAs(String account, int followedTab) throws Exception {
		mHost = new DorrivelHost();
		mHost.launchAs(account, followedTab);
		return mHost.waitFor(MainTabActivity.class, 20000);
	}

	/** The activity of the current tab of FollowedMainActivity. */
	private static Activity tab(FollowedMainActivity followedMain) {
		TabHost tabs = (TabHost) followedMain.findViewById(R.id.followed_main_tabhost);
		return (Activity) ((android.view.ViewGroup) tabs.getCurrentView().findViewById(android.R.id.content))
				.getChildAt(0).getContext();
	}

	private static String cell(GridView grid, int position, int id) {
		TextView text = (TextView) grid.getAdapter().getView(position, null, grid).findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private static int cellOf(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(cell(grid, i, R.id.followed_org_name))) {
				return i;
			}
		}
		throw new AssertionError("no " + name);
	}

}
