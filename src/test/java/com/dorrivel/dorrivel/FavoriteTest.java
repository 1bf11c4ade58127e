package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.CommentTest.homeList;
import static com.dorrivel.dorrivel.CommentTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Favourites: add and remove from a home row's icon and from the message's detail; the favourites
// tab (MainTabActivity tab 3) lists them and opens the tapped one; DorrivelUtil's counter refuses one
// more at its limit. Against the stand-in, logged in as a seed account that follows its own service.
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	static final String TOMATO = "New this week: tomato beef noodles, come and try them!";
	static final String WEEKENDS = "At weekends we now stay open until 10 pm.";
	static final String FREE_SIDE = "Follow us for a free side dish.";

	private DorrivelHost host;

	@Test
	public void favouriteFromARowAndFromTheDetailThenTheTabListsThemAndOpensTheTappedOne() throws Exception {
		MainTabActivity main = startLoggedIn();
		ListView home = homeList(main);
		tapFavourite(home, TOMATO);
		waitForToast(R.string.add_favorite_success);
		assertEquals(1, favoriteFlag(TOMATO));

		WiMessageActivity detail = open(home, WEEKENDS);
		Button favourite = (Button) detail.findViewById(R.id.wimessage_favorite);
		assertEquals(string(R.string.favorite), favourite.getText().toString());
		ShadowToast.reset();
		favourite.performClick();
		waitForToast(R.string.add_favorite_success);
		assertEquals(string(R.string.unfavorite), favourite.getText().toString());
		assertEquals(1, favoriteFlag(WEEKENDS));
		detail.finish();
		host.run(100);

		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.FAVORITE_INDEX).performClick();
		host.run(100);
		FavoriteActivity favourites = (FavoriteActivity) main.mLocalActivityManager.getCurrentActivity();
		ListView list = (ListView) favourites.findViewById(android.R.id.list);
		// Newest first; the tapped row opens its own message.
		assertEquals(position(host, list, WEEKENDS) + 1, position(host, list, TOMATO));
		detail = open(list, TOMATO);
		assertEquals(TOMATO, ((TextView) detail.findViewById(R.id.wimessage_content)).getText().toString());
		favourite = (Button) detail.findViewById(R.id.wimessage_favorite);
		assertEquals(string(R.string.unfavorite), favourite.getText().toString());
		ShadowToast.reset();
		favourite.performClick();
		waitForToast(R.string.cancel_favorite_success);
		assertEquals(string(R.string.favorite), favourite.getText().toString());
		assertEquals(0, favoriteFlag(TOMATO));
		detail.finish();
		host.run(100);

		// The favourites list's own icon removes one too.
		tapFavourite(list, WEEKENDS);
		waitForToast(R.string.cancel_favorite_success);
		assertEquals(0, favoriteFlag(WEEKENDS));
	}

	// ---- rules: the counter's limit refuses locally on both paths; removing is always sent ------------

	@Test
	public void atTheLimitAddingIsRefusedLocallyWhileRemovingStillWorks() throws Exception {
		MainTabActivity main = startLoggedIn();
		ListView home = homeList(main);
		int limit = ReflectionHelpers.getStaticField(DorrivelUtil.class, "MAX_FAVORITE_COUNT");
		// As after a login that found one favourite less than the limit.
		DorrivelUtil.setCurrentFavoriteCount(limit - 1);
		tapFavourite(home, FREE_SIDE);
		waitForToast(R.string.add_favorite_success);

		tapFavourite(home, WEEKENDS);
		assertEquals(string(R.string.favorite_error), ShadowToast.getTextOfLatestToast());
		WiMessageActivity detail = open(home, WEEKENDS);
		ShadowToast.reset();
		detail.findViewById(R.id.wimessage_favorite).performClick();
		assertEquals(string(R.string.favorite_error), ShadowToast.getTextOfLatestToast());
		host.run(1000);
		assertEquals(string(R.string.favorite_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, favoriteFlag(WEEKENDS));
		detail.finish();
		host.run(100);

		// Removing one is sent at the limit, and makes room for the other.
		tapFavourite(home, FREE_SIDE);
		waitForToast(R.string.cancel_favorite_success);
		tapFavourite(home, WEEKENDS);
		waitForToast(R.string.add_favorite_success);
		assertEquals(1, favoriteFlag(WEEKENDS));
		tapFavourite(home, WEEKENDS);
		waitForToast(R.string.cancel_favorite_success);
	}

	// ---- rules: a favourite that cannot be sent takes the waiting popup away ------------------------

	@Test
	public void offlineAFavouriteTapSaysTheSendFailedAndTheWaitingPopupGoes() throws Exception {
		MainTabActivity main = startLoggedIn();
		ListView home = homeList(main);
		// The message's detail screen sets up the waiting popup that the row's icon shows.
		open(home, WEEKENDS).finish();
		host.run(100);
		OfflineTest.standIn(false);
		try {
			host.until(() -> DorrivelService.getState() == DorrivelService.STATE_OFFLINE);
			tapFavourite(home, WEEKENDS);
			waitForToast(R.string.send_fail);
			assertFalse(((PopupWindow) ReflectionHelpers.getStaticField(DorrivelActivityBase.class, "mPopup")).isShowing());
		} finally {
			OfflineTest.standIn(true);
		}
	}

	// ---- helpers ----------------------------------------------------------------------------------

	MainTabActivity startLoggedIn() throws Exception {
		host = new DorrivelHost();
		// The followed tab opens on the message list (the flip's animation never ends under the host).
		host.launchAs(CommentTest.FIRST, 1);
		return host.waitFor(MainTabActivity.class, 60000);
	}

	/** The user scrolls to the message's row and taps its favourite icon. */
	void tapFavourite(ListView list, String message) throws Exception {
		int position = position(host, list, message);
		list.setSelection(position);
		host.run(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		ShadowToast.reset();
		row.findViewById(R.id.collect).performClick();
	}

	WiMessageActivity open(ListView list, String message) throws Exception {
		int position = position(host, list, message);
		list.performItemClick(null, position, position);
		return host.waitFor(WiMessageActivity.class, 5000);
	}

	void waitForToast(int textId) throws Exception {
		for (int i = 0; i < 100 && !string(textId).equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertEquals(string(textId), ShadowToast.getTextOfLatestToast());
	}

	/** The favourite flag that the app stored for the message. */
	static int favoriteFlag(String message) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.WIFavoriteMessage.CONTENT_URI, new String[] { "WIMessage.*" },
				"MessageContent=?", new String[] { message }, null);
		try {
			assertNotEquals(0, c.getCount());
			c.moveToFirst();
			return c.getInt(c.getColumnIndexOrThrow("FavoriteFlag"));
		} finally {
			c.close();
		}
	}
}
