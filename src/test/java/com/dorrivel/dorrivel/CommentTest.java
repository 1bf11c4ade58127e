package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Comments on a followed service's message: the list (CommentActivity type 0) from the
// message's detail, writing one in CommonEditActivity (emoji grid, anonymous box), replying, the 460
// push that reloads the list; replies to me (MessageActivity's tab, CommentActivity type 2) and my
// comments (MyCommentActivity), against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	static final String FIRST = "13900000001";
	static final String SECOND = "13900000002";
	static final String PSW = "seed123456";
	static final String NOODLES = "Old Street Noodles";
	static final String BOOKS = "South Town Books";

	private DorrivelHost host;

	@Test
	public void commentWithAnEmojiThenReplyAnonymouslyAndThePushShowsBoth() throws Exception {
		MainTabActivity main = startLoggedIn(FIRST);
		follow(main, NOODLES);
		CommentActivity comments = openComments(main, "New this week: tomato beef noodles, come and try them!");
		assertEquals(string(R.string.comment), text(comments, R.id.comment_title_image));
		assertEquals(0, rows(comments).size());

		comments.findViewById(R.id.comment_title_button_comment).performClick();
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		// Comment mode: the emoji switch and the anonymous box, no picture tools.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.emoji_edit_icon).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.comment_reply_anonymity).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.camera_icon).getVisibility());
		type(editor, "Nice noodles ");
		editor.findViewById(R.id.emoji_edit_icon).performClick();
		GridView emoji = (GridView) editor.findViewById(R.id.emoji_icon_gridview);
		assertEquals(View.VISIBLE, emoji.getVisibility());
		assertEquals(471, emoji.getCount());
		emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		waitForToast(R.string.comment_success);
		assertTrue(editor.isFinishing());

		// The host hands no result back to the list: the stand-in's 460 push (service message 8,
		// without an order type) is what reloads it.
		View mine = waitForRow(comments, "Nice noodles \uE001");
		assertEquals(NOODLES + ":", text(mine, R.id.comment_list_item_username));
		assertEquals(View.GONE, mine.findViewById(R.id.comment_list_item_quote).getVisibility());

		// Reply to it, anonymously.
		mine.findViewById(R.id.comment_list_item_comment_reply).performClick();
		editor = host.waitFor(CommonEditActivity.class, 5000);
		editor.findViewById(R.id.comment_reply_anonymity).performClick();
		type(editor, "Open late too?");
		editor.findViewById(R.id.common_edit_right_button).performClick();
		waitForToast(R.string.comment_success);
		View reply = waitForRow(comments, "Open late too?");
		assertEquals(string(R.string.comment_anonymous) + ":", text(reply, R.id.comment_list_item_username));
		assertEquals(View.VISIBLE, reply.findViewById(R.id.comment_list_item_quote).getVisibility());
		assertEquals(NOODLES + ":", text(reply, R.id.comment_list_item_quote_username));
		assertEquals("Nice noodles \uE001", text(reply, R.id.comment_list_item_quote_comment));
		assertEquals(2, rows(comments).size());

		ContentValues stored = comment("Open late too?");
		assertEquals(1, (int) stored.getAsInteger("IsAnonymous"));
		assertEquals(comment("Nice noodles \uE001").getAsInteger("CommentId"), stored.getAsInteger("ReplyCommentId"));
	}

	@Test
	public void anotherAccountsReplyShowsUnderRepliesToMeAndMyCommentsUnderMine() throws Exception {
		String weekends = "At weekends we now stay open until 10 pm.";
		MainTabActivity main = startLoggedIn(FIRST);
		follow(main, NOODLES);
		CommentActivity comments = openComments(main, weekends);
		post(comments, null, "Is the kitchen open that late?");
		back(2);

		main = switchAccount(main, SECOND);
		follow(main, NOODLES);
		comments = openComments(main, weekends);
		post(comments, waitForRow(comments, "Is the kitchen open that late?"), "Yes, until 9.30.");
		back(2);

		main = switchAccount(main, FIRST);
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.MESSAGE_INDEX).performClick();
		host.run(100);
		MessageActivity messages = (MessageActivity) main.mLocalActivityManager.getCurrentActivity();
		messages.findViewById(R.id.message_radio_comment_replay).performClick();
		CommentActivity repliesToMe = shownComments((TabHost) messages.findViewById(R.id.message_tabhost));
		View reply = waitForRow(repliesToMe, "Yes, until 9.30.");
		assertEquals(BOOKS + ":", text(reply, R.id.comment_list_item_username));
		assertEquals(string(R.string.comment_reply_me) + ":", text(reply, R.id.comment_list_item_quote_username));
		assertEquals("Is the kitchen open that late?", text(reply, R.id.comment_list_item_quote_comment));
		assertNull(row(repliesToMe, "Is the kitchen open that late?"));

		// My comments (MyCommentActivity: nothing in the app opens it, so it is opened as its
		// showActivity would be called): mine only, then the replies to me.
		MyCommentActivity.showActivity(messages, MyCommentActivity.TAB_MY_COMMENT);
		MyCommentActivity my = host.waitFor(MyCommentActivity.class, 5000);
		TabHost myTabs = (TabHost) my.findViewById(R.id.my_comment_tabhost);
		CommentActivity mine = shownComments(myTabs);
		waitForRow(mine, "Is the kitchen open that late?");
		assertNull(row(mine, "Yes, until 9.30."));
		my.findViewById(R.id.my_comment_radio_reply_me).performClick();
		CommentActivity replies = shownComments(myTabs);
		waitForRow(replies, "Yes, until 9.30.");
		assertNull(row(replies, "Is the kitchen open that late?"));
	}

	// ---- rules: the 450 paging (first page 16, older 4 from the smallest id), empty text ----------

	@Test
	public void theFirstPageHoldsTheTwentyNewestAndPullingUpLoadsTheOlderOnes() throws Exception {
		String freeSide = "Follow us for a free side dish.";
		MainTabActivity main = startLoggedIn(FIRST);
		follow(main, NOODLES);
		CommentActivity comments = openComments(main, freeSide);
		for (int i = 1; i <= 25; i++) {
			post(comments, null, "Side dish " + i);
		}
		back(2);

		comments = openComments(main, freeSide);
		waitForRow(comments, "Side dish 25");
		assertEquals(20, rows(comments).size());
		assertNotNull(row(comments, "Side dish 6"));
		assertNull(row(comments, "Side dish 5"));

		// The user pulls the list up: the older page (order 4) before the smallest id shown, so the
		// five oldest come (from the largest id, the page would be 5 to 24).
		((DorrivelMessageListView) comments.findViewById(android.R.id.list))
				.RefreshListView(DorrivelMessageListView.LOADING_STORED_INFO);
		waitForRow(comments, "Side dish 1");
		assertEquals(25, rows(comments).size());
	}

	@Test
	public void emptyTextIsRefusedInBothEditorsWhileAnEmojiAloneIsSent() throws Exception {
		MainTabActivity main = startLoggedIn(FIRST);
		follow(main, BOOKS);
		CommentActivity comments = openComments(main, "This month's reading club: short stories.");

		comments.findViewById(R.id.comment_title_button_comment).performClick();
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		assertEquals(string(R.string.comment_reply_no_comment), ShadowToast.getTextOfLatestToast());
		host.run(300);
		assertEquals(editor, host.current());

		editor.findViewById(R.id.emoji_edit_icon).performClick();
		GridView emoji = (GridView) editor.findViewById(R.id.emoji_icon_gridview);
		emoji.performItemClick(emoji.getAdapter().getView(5, null, emoji), 5, 5);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		waitForToast(R.string.comment_success);
		View smile = waitForRow(comments, "\uE006");

		// CommentReplyActivity, the other reply editor (nothing in the app opens it: it is opened as
		// its showActivity would be called from the list).
		int commentId = (Integer) smile.findViewById(R.id.comment_list_item_comment_reply).getTag();
		ContentValues replied = comment("\uE006");
		CommentReplyActivity.showActivity(comments, replied.getAsInteger("EnterpriseId"),
				replied.getAsInteger("MessageId"), commentId, false);
		CommentReplyActivity reply = host.waitFor(CommentReplyActivity.class, 5000);
		assertEquals(String.valueOf(CommentReplyActivity.MAX_COMMENT_SIZE), text(reply, R.id.comment_reply_remain));
		reply.TitleButtonSend(null);
		assertEquals(string(R.string.comment_reply_no_comment), ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.comment_reply_edit)).setText("Same here");
		((CheckBox) reply.findViewById(R.id.comment_reply_anonymity)).setChecked(true);
		reply.TitleButtonSend(null);
		waitForToast(R.string.comment_success);
		assertTrue(reply.isFinishing());
		View same = waitForRow(comments, "Same here");
		assertEquals(string(R.string.comment_anonymous) + ":", text(same, R.id.comment_list_item_username));
		assertEquals("\uE006", text(same, R.id.comment_list_item_quote_comment));
	}

	// ---- helpers ----------------------------------------------------------------------------------

	MainTabActivity startLoggedIn(String account) throws Exception {
		host = new DorrivelHost();
		// The followed tab opens on the message list, as after the user flipped it once (the flip's
		// view animation never ends under the host, which draws no views).
		host.launchAs(account, 1);
		return host.waitFor(MainTabActivity.class, 60000);
	}

	/**
	 * Follows the service from its business card, found by its id on the square, unless followed
	 * (a seed account follows its own services), then refreshes the followed messages.
	 */
	void follow(MainTabActivity main, String service) throws Exception {
		CompanyDetailActivity card = ServiceSteps.openCard(host, main, DorrivelHost.backend().serviceId(service));
		TextView follow = (TextView) card.findViewById(R.id.company_detail_follow);
		if (string(R.string.company_detail_follow).contentEquals(follow.getText())) {
			follow.performClick();
			for (int i = 0; i < 100 && !string(R.string.company_detail_unfollow).contentEquals(follow.getText()); i++) {
				host.run(50);
			}
		}
		assertEquals(string(R.string.company_detail_unfollow), follow.getText().toString());
		card.finish();
		host.waitFor(WiSquareSearchActivity.class, 5000).finish();
		// Back on the followed tab, the user asks for the latest messages.
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.HOMEPAGE_INDEX).performClick();
		host.run(100);
		button(main.mLocalActivityManager.getCurrentActivity(), R.string.update).performClick();
		host.run(100);
	}

	/** The home list (the followed tab's message list). */
	static ListView homeList(MainTabActivity main) {
		TabHost followed = (TabHost) main.mLocalActivityManager.getCurrentActivity()
				.findViewById(R.id.followed_main_tabhost);
		return (ListView) followed.getCurrentView().findViewById(android.R.id.list);
	}

	/** The list position of the message's row, once the list shows it. */
	static int position(DorrivelHost host, ListView list, String content) throws Exception {
		for (int i = 0; i < 200; i++) {
			ListAdapter rows = rows(list);
			for (int j = 0; j < rows.getCount(); j++) {
				if (content.equals(((ContentValues) rows.getItem(j)).getAsString("MessageContent"))) {
					return list.getHeaderViewsCount() + j;
				}
			}
			host.run(50);
		}
		ListAdapter rows = rows(list);
		StringBuilder b = new StringBuilder();
		for (int j = 0; j < rows.getCount(); j++) {
			b.append(" | ").append(rows.getItem(j));
		}
		throw new AssertionError("no row " + content + " in " + list.getContext() + b);
	}

	/** The list's own rows, without its header and footer. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Opens the message's detail from the home list, then its comments. */
	CommentActivity openComments(MainTabActivity main, String message) throws Exception {
		ListView home = homeList(main);
		int position = position(host, home, message);
		home.performItemClick(null, position, position);
		WiMessageActivity detail = host.waitFor(WiMessageActivity.class, 5000);
		((View) detail.findViewById(R.id.comment_number).getParent()).performClick();
		CommentActivity comments = host.waitFor(CommentActivity.class, 5000);
		host.run(300);
		return comments;
	}

	/** Writes a comment (row null) or a reply to the row, and waits until the list shows it. */
	View post(CommentActivity comments, View row, String text) throws Exception {
		if (row == null) {
			comments.findViewById(R.id.comment_title_button_comment).performClick();
		} else {
			row.findViewById(R.id.comment_list_item_comment_reply).performClick();
		}
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		type(editor, text);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		host.waitFor(comments.getClass(), 5000);
		return waitForRow(comments, text);
	}

	/** The user goes back from the screens on top (the comments, the detail). */
	void back(int screens) throws Exception {
		for (int i = 0; i < screens; i++) {
			host.current().finish();
			host.run(100);
		}
	}

	/** Logs out (settings tab, its dialog) and logs in as the other account from the welcome page. */
	MainTabActivity switchAccount(MainTabActivity main, String account) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.MORE_INDEX).performClick();
		host.run(100);
		ListView settings = (ListView) main.mLocalActivityManager.getCurrentActivity().findViewById(R.id.ListView2);
		for (int i = 0; i < settings.getAdapter().getCount(); i++) {
			if (string(R.string.setting_app_logout).equals(((Map<?, ?>) settings.getAdapter().getItem(i)).get("text"))) {
				settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, 10000);
		button(welcome, R.string.login_login).performClick();
		LoginActivity login = host.waitFor(LoginActivity.class, 5000);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(PSW);
		button(login, R.string.login_login).performClick();
		// Another account on this phone: its first use shows the intro.
		host.waitFor(IntroduceActivity.class, 15000).findViewById(R.id.introduce_skip).performClick();
		return host.waitFor(MainTabActivity.class, 10000);
	}

	/** The comment list that the tab host shows. */
	static CommentActivity shownComments(TabHost tabs) {
		return (CommentActivity) tabs.getCurrentView().findViewById(android.R.id.list).getContext();
	}

	/** The comment rows as the list binds them. */
	static List<View> rows(CommentActivity comments) {
		ListView list = (ListView) comments.findViewById(android.R.id.list);
		ListAdapter adapter = rows(list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	static View row(CommentActivity comments, String comment) {
		for (View row : rows(comments)) {
			if (comment.equals(text(row, R.id.comment_list_item_comment))) {
				return row;
			}
		}
		return null;
	}

	View waitForRow(CommentActivity comments, String comment) throws Exception {
		for (int i = 0; i < 200 && row(comments, comment) == null; i++) {
			host.run(50);
		}
		View row = row(comments, comment);
		assertNotNull("no comment row " + comment, row);
		return row;
	}

	/** The comment as the app stored it. */
	static ContentValues comment(String content) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.DorrivelComment.CONTENT_URI, new String[] { "*" }, "CommentContent=?",
				new String[] { content }, null);
		try {
			assertTrue(content, c.moveToFirst());
			ContentValues v = new ContentValues();
			for (String column : new String[] { "CommentId", "ReplyCommentId", "IsAnonymous", "EnterpriseId", "MessageId" }) {
				v.put(column, c.getInt(c.getColumnIndexOrThrow(column)));
			}
			return v;
		} finally {
			c.close();
		}
	}

	/** The user types the text at the end of the box. */
	static void type(CommonEditActivity editor, String text) {
		EditText box = (EditText) editor.findViewById(R.id.common_edittext);
		box.append(text);
		box.setSelection(box.length());
	}

	void waitForToast(int textId) throws Exception {
		for (int i = 0; i < 100 && !string(textId).equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertEquals(string(textId), ShadowToast.getTextOfLatestToast());
	}
}
