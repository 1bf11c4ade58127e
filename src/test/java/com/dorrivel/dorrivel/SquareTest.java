/*
 * Exercises the service square for a logged-in seed account: each test uses a fresh DorrivelHost,
 * switches the main tabs to the square and waits until the catalog pager has laid out its tiles.
 * From there a test opens a catalog, which it can flip between a list and a pull-to-refresh grid,
 * or searches by id. Loads, picture downloads and pull refreshes all finish later, so the helpers
 * poll with until(), which runs the host in 50 ms steps. createService sends through the app's own
 * send path so the backend has new data for a pull. One test swaps the static service messenger
 * for a spy that records each 410 request and then passes it on.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.ps.DorrivelPSCreateWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseListReq;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The service square by catalog (list, grid, flip, pulls) and search by id, logged in as a seed account.
@RunWith(RobolectricTestRunner.class)
public class SquareTest {

	@Test
	public void catalogListFlipsToGridAndPullingUpBringsNewServices() throws Exception {
		DorrivelHost host = new DorrivelHost();
		Activity square = openSquare(host);
		// Food, Shopping and Education have services: one page, one dot.
		assertEquals(3, ((GridView) square.findViewById(R.id.wi_square_pager_gridview)).getCount());
		assertEquals(1, ((ViewGroup) square.findViewById(R.id.linearLayout1)).getChildCount());
		// Each tile shows its catalog's picture from the picture server, in a colour of its own.
		until(host, () -> tileColor(square, 0) == 0xFFC0392B && tileColor(square, 1) == 0xFF7D3C98);

		// Position 0 is the Food catalog.
		WiSquareCompanyActivity food = openCatalog(host, square, 0);
		assertEquals("Food", text(food, R.id.wi_square_company_title_bar_title));
		final DorrivelMessageListView list = (DorrivelMessageListView) food.findViewById(R.id.wi_square_company_list);
		// Child 0 is the list's header, so the first service row is child 1.
		View row = list.getChildAt(1);
		assertEquals("Old Street Noodles", text(row, R.id.company_list_item_server_name));
		// The account owns it, so it follows it.
		assertEquals(View.VISIBLE, row.findViewById(R.id.followed_image).getVisibility());
		// The count of services shows for 3 s; the thread of its timer ends then.
		final View count = food.findViewById(R.id.wi_square_company_count_layout);
		until(host, () -> count.getVisibility() == View.GONE);
		// After the count hides, the test waits until no thread is still running code from
		// WiSquareCompanyActivity's inner classes.
		until(host, () -> !runs(WiSquareCompanyActivity.class));

		// The switch shows the grid and stores the choice in the profile as "wisquare_style".
		food.findViewById(R.id.wi_square_company_style_switch_button).performClick();
		final PullToRefreshGridView grid = (PullToRefreshGridView) food.findViewById(R.id.wi_square_company_grid_style);
		until(host, () -> grid.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(DorrivelProfile.getInstance(food).getBoolean("wisquare_style", false));
		final GridView services = grid.getRefreshableView();
		// The count before the pull, so the new tile's index is known.
		final int shown = services.getCount();
		assertEquals("Old Street Noodles", text(services.getChildAt(0), R.id.gridview_name));

		// A new Food service appears once the grid is pulled up.
		createService("Noodle Stall");
		// false drags upward from the bottom, which asks for more services; the new one is added
		// at the end, at index shown.
		pull(host, grid, false);
		until(host, () -> services.getChildCount() == shown + 1);
		assertEquals("Noodle Stall", text(services.getChildAt(shown), R.id.gridview_name));

		food.findViewById(R.id.wi_square_company_style_switch_button).performClick();
		until(host, () -> list.getVisibility() == View.VISIBLE);
		// The list has a header in front of its rows, so the service at grid index shown is list
		// child shown + 1.
		list.performItemClick(list.getChildAt(shown + 1), shown + 1, 0);
		assertEquals("Noodle Stall", text(card(host), R.id.company_detail_name));
	}

	@Test
	public void searchByIdListsTheServiceOrSaysNoneHasIt() throws Exception {
		DorrivelHost host = new DorrivelHost();
		Activity square = openSquare(host);
		EditText box = (EditText) square.findViewById(R.id.wi_square_editor);
		square.findViewById(R.id.wi_square_search).performClick();
		// An empty box gives a toast and never leaves the square.
		assertEquals(square.getString(R.string.search_error_no_input), ShadowToast.getTextOfLatestToast());

		// The id is looked up in the backend rather than written down, so the search uses whatever
		// id the backend gave.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		box.setText(String.valueOf(books));
		square.findViewById(R.id.wi_square_search).performClick();
		WiSquareSearchActivity search = host.waitFor(WiSquareSearchActivity.class, 5000);
		// The square clears its box once the search screen opens.
		assertEquals("", box.getText().toString());
		final ListView found = (ListView) search.findViewById(R.id.wi_square_search_list);
		until(host, () -> found.getChildCount() == 1);
		assertEquals("South Town Books", text(found.getChildAt(0), R.id.company_list_item_server_name));
		found.performItemClick(found.getChildAt(0), 0, 0);
		CompanyDetailActivity card = card(host);
		assertEquals("South Town Books", text(card, R.id.company_detail_name));
		card.finish();
		// Finishing the card returns to the search screen, which is reused for the second search.
		host.waitFor(WiSquareSearchActivity.class, 3000);

		((EditText) search.findViewById(R.id.wi_square_search_editor)).setText("999");
		search.findViewById(R.id.wi_square_search_search).performClick();
		// The list empties for this id, and the not-found toast follows.
		until(host, () -> found.getCount() == 0);
		assertEquals(search.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
	}

	// 410: the first load anchors on nothing; pulling down asks for newer (1) from the first row,
	// pulling up or the list's footer for more (2) from the last row, with the version last received.
	@Test
	public void pullsAnchorOnTheFirstOrLastServiceShown() throws Exception {
		DorrivelHost host = new DorrivelHost();
		Activity square = openSquare(host);
		// Created before the catalog opens, so Noodle Corner is already the last row of the first
		// load.
		createService("Noodle Corner");
		// Installed before the catalog opens, so the first load is recorded as sent.get(0).
		final List<DorrivelPSGetEnterpriseListReq> sent = spyOnEnterpriseListRequests();

		WiSquareCompanyActivity food = openCatalog(host, square, 0);
		int first = DorrivelHost.backend().serviceId("Old Street Noodles");
		int last = DorrivelHost.backend().serviceId("Noodle Corner");
		assertRequest(sent.get(0), 2, 0, 0);
		// The version from the first reply is kept in the profile, and every later request carries
		// it.
		int version = DorrivelProfile.getInstance(food).getInt("EnterpriseVersion", 0);
		assertTrue(version > 0);

		DorrivelMessageListView list = (DorrivelMessageListView) food.findViewById(R.id.wi_square_company_list);
		// By the assertions below, RefreshListView(0) sends a type 1 request anchored on the first
		// row and RefreshListView(1) sends type 2 anchored on the last.
		list.RefreshListView(0);
		list.RefreshListView(1);
		until(host, () -> sent.size() == 3);
		food.findViewById(R.id.wi_square_company_style_switch_button).performClick();
		final PullToRefreshGridView grid = (PullToRefreshGridView) food.findViewById(R.id.wi_square_company_grid_style);
		until(host, () -> grid.getVisibility() == View.VISIBLE);
		pull(host, grid, true);
		pull(host, grid, false);

		// Exactly five: one load, two list refreshes and two grid pulls; switching the style sends
		// nothing.
		assertEquals(5, sent.size());
		assertRequest(sent.get(1), 1, first, version);
		assertRequest(sent.get(2), 2, last, version);
		assertRequest(sent.get(3), 1, first, version);
		assertRequest(sent.get(4), 2, last, version);
		// Nothing new: the services stay as they were, in the same order.
		GridView services = grid.getRefreshableView();
		assertEquals("Old Street Noodles", text(services.getChildAt(0), R.id.gridview_name));
		assertEquals("Noodle Corner", text(services.getChildAt(services.getCount() - 1), R.id.gridview_name));
	}

	private static Activity openSquare(DorrivelHost host) throws Exception {
		// Logs in the first seed account and waits up to 20 s for the main tabs.
		host.launchAs("13900000001", 0);
		MainTabActivity main = host.waitFor(MainTabActivity.class, 20000);
		((TabHost) main.findViewById(R.id.maintab_tabhost)).getTabWidget().getChildTabViewAt(MainTabActivity.WISQUARE_INDEX).performClick();
		final Activity square = main.mLocalActivityManager.getCurrentActivity();
		// The square is the embedded activity of the tab at WISQUARE_INDEX.
		assertEquals(WiSquareActivity.class, square.getClass());
		// The pager lays out its first page of catalogs.
		until(host, () -> square.findViewById(R.id.wi_square_pager_gridview) != null
				&& ((GridView) square.findViewById(R.id.wi_square_pager_gridview)).getChildCount() > 0);
		return square;
	}

	private static WiSquareCompanyActivity openCatalog(DorrivelHost host, Activity square, int position) throws Exception {
		GridView page = (GridView) square.findViewById(R.id.wi_square_pager_gridview);
		// The position is passed as the item id as well.
		page.performItemClick(page.getChildAt(position), position, position);
		WiSquareCompanyActivity catalog = host.waitFor(WiSquareCompanyActivity.class, 5000);
		final DorrivelMessageListView list = (DorrivelMessageListView) catalog.findViewById(R.id.wi_square_company_list);
		// Loaded: the rows between the list's header and footer.
		until(host, () -> list.getChildCount() > 2);
		return catalog;
	}

	private static int tileColor(Activity square, int position) {
		View tile = ((GridView) square.findViewById(R.id.wi_square_pager_gridview)).getChildAt(position);
		Bitmap b = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.wi_square_item_image)).getDrawable()).getBitmap();
		// Samples one pixel at a twelfth of the width and half the height; for a 96×96 bitmap that
		// is (8, 48).
		return b.getPixel(b.getWidth() / 12, b.getHeight() / 2);
	}

	/** The account creates a service in Food (520), as its create-service screen would. */
	private static void createService(String name) {
		// Sent the way the app sends it, with catalog 1; the reply goes to a main-looper handler
		// that ignores it.
		DorrivelActivityBase.sendMsgToServer(new DorrivelNetMsg(new DorrivelPSCreateWIServiceReq(name, 1, "Old Street Catering Ltd.",
				"010-88886667", "", "14 Old Street", "Small bowls.", "Li", true, "010-88886667", "", (byte) 0, 0),
				new Messenger(new Handler(Looper.getMainLooper()))));
	}

	/** A finger dragging the grid down from its top (down) or up from its bottom, as the library's touch handling reads it. */
	private static void pull(DorrivelHost host, final PullToRefreshGridView grid, boolean down) throws Exception {
		// Down at the grid's centre, then ten moves of 25 px 10 ms apart, 250 px in all, and the
		// finger lifts at 120 ms. The grid must be refreshing at once, and the test then waits
		// until the refresh ends.
		long t = SystemClock.uptimeMillis();
		float x = grid.getWidth() / 2f, y = grid.getHeight() / 2f;
		int step = down ? 25 : -25;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
		assertTrue(grid.isRefreshing());
		until(host, () -> !grid.isRefreshing());
	}

	/** The card, once its reply is shown. */
	private static CompanyDetailActivity card(DorrivelHost host) throws Exception {
		final CompanyDetailActivity card = host.waitFor(CompanyDetailActivity.class, 5000);
		until(host, () -> text(card, R.id.company_detail_name).length() > 0);
		return card;
	}

	/** Whether a thread runs code of the class's inner classes, such as its timer's task. */
	private static boolean runs(Class<?> cls) {
		// Scans the stack of every live thread for a frame whose class name begins with the class
		// name followed by "$", which covers nested and anonymous classes.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(cls.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the app until the condition holds (at most 10 s). */
	static void until(DorrivelHost host, BooleanSupplier condition) throws Exception {
		// At most 200 rounds of 50 ms, about 10 s; the condition is checked once more at the end
		// so that a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			host.run(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Records each 410 that the app sends to its service, then passes it on. */
	private static List<DorrivelPSGetEnterpriseListReq> spyOnEnterpriseListRequests() {
		// Keeps the real messenger so each message can still be passed on to it.
		final Messenger service = DorrivelActivityBase.mServiceMessenger;
		final List<DorrivelPSGetEnterpriseListReq> sent = new ArrayList<DorrivelPSGetEnterpriseListReq>();
		DorrivelActivityBase.mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Records only messages with what 3 whose DorrivelNetMsg carries a 410 request;
				// every other message goes through untouched.
				if (msg.what == 3 && ((DorrivelNetMsg) msg.obj).mUACMsg instanceof DorrivelPSGetEnterpriseListReq) {
					sent.add((DorrivelPSGetEnterpriseListReq) ((DorrivelNetMsg) msg.obj).mUACMsg);
				}
				try {
					// Forwards a copy, because the looper recycles the original once handleMessage
					// returns.
					service.send(Message.obtain(msg));
				} catch (RemoteException e) {
					// A failed send fails the test instead of losing the request.
					throw new AssertionError(e);
				}
			}
		});
		return sent;
	}

	/**
	 * The request's anchor, catalog, count and version are private, so they are read by
	 * reflection; every request must ask for catalog 1 and 20 services.
	 */
	private static void assertRequest(DorrivelPSGetEnterpriseListReq req, int getType, int anchor, int version) throws Exception {
		assertEquals(getType, req.getGetType());
		assertEquals(anchor, field(req, "mEnterpriseId"));
		assertEquals(1, field(req, "mCatelogId"));
		assertEquals(20, field(req, "mCount"));
		assertEquals(version, field(req, "mVersion"));
	}

	private static int field(Object o, String name) throws Exception {
		// getDeclaredField only searches the runtime class itself, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// Going through Number lets a byte, short or long field be compared as an int.
		return ((Number) f.get(o)).intValue();
	}
}
