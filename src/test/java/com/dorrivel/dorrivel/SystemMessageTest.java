/*
 * Checks how system notices reach the user. One test has the backend invite the follower and waits
 * for the notification that results. The others push notices straight into the app's service
 * through its bound messenger with notice(). ServiceSteps supplies the logged-in follower, its
 * host and main tabs, and opens the system-message list. row() finds a list row by its text and
 * subscribed() reads a service's follow flag. The checks run from the notification and the tab's
 * badge, through each row's button, down to the rows stored in the content provider.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.ServiceSteps.FOLLOWER;
import static com.dorrivel.dorrivel.ServiceSteps.row;
import static com.dorrivel.dorrivel.ServiceSteps.subscribed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifyNoticeInd;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

// System messages (main tab 1 -> MessageActivity -> SystemMessageActivity): the stand-in's notices
// (430) with their notification, accepting an invitation (type 7), and the links of types 8 and 2.
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest {

	/**
	 * Set by every test; it holds the host and main tabs of the logged-in follower.
	 */
	private ServiceSteps user;

	@Test
	public void anInvitationComesWithItsNotificationAndIsAcceptedInTheMessagesTab() throws Exception {
		// Looked up before the follower's app starts.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		user = new ServiceSteps(FOLLOWER);
		// Sent after the login, so the notice reaches an app that is already running.
		DorrivelHost.backend().invite(books, FOLLOWER);
		ShadowNotificationManager notifications = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification's id is the R.string.notice resource id; the test polls for it up to
		// 200 times at 50 ms.
		for (int i = 0; i < 200 && notifications.getNotification(R.string.notice) == null; i++) {
			user.host.run(50);
		}
		Notification notification = notifications.getNotification(R.string.notice);
		assertEquals(string(R.string.system_message), shadowOf(notification).getContentTitle().toString());
		assertEquals("South Town Books invites you to follow it", shadowOf(notification).getContentText().toString());
		// The main tabs count it on the messages tab.
		View messagesTab = ((TabHost) user.main.findViewById(R.id.maintab_tabhost)).getTabWidget()
				.getChildTabViewAt(MainTabActivity.MESSAGE_INDEX);
		// The badge on the messages tab counts one unread notice.
		assertEquals("1", ((TextView) messagesTab.findViewById(R.id.sys_msg_count)).getText().toString());

		// The user opens the messages tab: the notification and the count go.
		SystemMessageActivity messages = user.openSystemMessages();
		// Opening the list cancels the notification and hides the badge.
		assertNull(notifications.getNotification(R.string.notice));
		assertEquals(View.GONE, messagesTab.findViewById(R.id.sys_msg_count).getVisibility());
		ListView list = (ListView) messages.findViewById(R.id.system_message_list);
		Button accept = (Button) row(list, "South Town Books invites you to follow it").findViewById(R.id.accept_or_link);
		assertEquals(string(R.string.system_message_accept), accept.getText().toString());
		accept.performClick();
		// The row is looked up again each round, since the list may redraw its rows when the
		// invitation's state changes.
		for (int i = 0; i < 200 && accept.isEnabled(); i++) {
			user.host.run(50);
			accept = (Button) row(list, "South Town Books invites you to follow it").findViewById(R.id.accept_or_link);
		}
		assertEquals(string(R.string.system_message_accepted), accept.getText().toString());
		assertFalse(accept.isEnabled());
		// Accepting leaves the follower subscribed to the service.
		assertEquals(1, subscribed(books));
	}

	// ---- rules ------------------------------------------------------------------------------------

	@Test
	public void aReplyNoticeLinksToTheRepliesAndAProfileNoticeToTheProfile() throws Exception {
		user = new ServiceSteps(FOLLOWER);
		// Types 8 and 2 with service 0; each call runs the host for 200 ms so the notice is stored
		// before the next one.
		notice(101, 8, "Anonymous replied to your comment: Nice", 0);
		notice(102, 2, "Please complete your profile", 0);

		// In the messages tab: a reply switches to the replies tab, a profile notice opens the profile.
		MessageActivity tab = (MessageActivity) user.tab(MainTabActivity.MESSAGE_INDEX);
		ListView list = (ListView) user.openSystemMessages().findViewById(R.id.system_message_list);
		Button view = (Button) row(list, "Anonymous replied to your comment: Nice").findViewById(R.id.accept_or_link);
		assertEquals(string(R.string.system_message_goto), view.getText().toString());
		view.performClick();
		user.host.run(200);
		assertEquals(R.id.message_radio_comment_replay, ((RadioGroup) tab.findViewById(R.id.message_radio)).getCheckedRadioButtonId());
		Button profile = (Button) row(list, "Please complete your profile").findViewById(R.id.accept_or_link);
		assertEquals(string(R.string.system_message_goto_profile), profile.getText().toString());
		profile.performClick();
		// The profile screen is closed again so the list stays usable for the rest of the test.
		user.host.waitFor(ProfileActivity.class, 5000).onBackPressed();

		// Opened on their own (from the notification), a reply opens the replies to me.
		notice(103, 8, "Anonymous replied to your comment: Thanks", 0);
		// Sending the notification's own intent opens the list as an activity of its own, outside
		// the main tabs.
		shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.notice).contentIntent.send();
		SystemMessageActivity alone = user.host.waitFor(SystemMessageActivity.class, 5000);
		list = (ListView) alone.findViewById(R.id.system_message_list);
		row(list, "Anonymous replied to your comment: Thanks").findViewById(R.id.accept_or_link).performClick();
		CommentActivity replies = user.host.waitFor(CommentActivity.class, 5000);
		// Opened alone, the reply link starts CommentActivity with comment type 2.
		assertEquals(2, replies.getIntent().getIntExtra(CommentActivity.EXTRA_COMMENT_TYPE, -1));
	}

	@Test
	public void theServiceKeepsTheListedNoticesOnceAndActsOnTheFollowOnes() throws Exception {
		int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		user = new ServiceSteps(FOLLOWER);
		// The follower starts out subscribed to Old Street Noodles.
		assertEquals(1, subscribed(noodles));

		// 4 (follow declined) and 3 (accepted) set the service's flag; both are listed.
		notice(201, 4, "Old Street Noodles declined your request to follow", noodles);
		assertEquals(0, subscribed(noodles));
		notice(202, 3, "Old Street Noodles accepted your request to follow", noodles);
		assertEquals(1, subscribed(noodles));
		// 6 (group changed) and 17 (new message) are not listed; a notice that came before is listed once.
		notice(203, 6, "Your group in Old Street Noodles is now Friends", noodles);
		notice(204, 17, "Old Street Noodles: new message", noodles);
		notice(205, 1, "Someone asks to follow Old Street Noodles", noodles);
		// The same SId twice; only one row is kept.
		notice(205, 1, "Someone asks to follow Old Street Noodles", noodles);
		// Sorted by sid, so the three kept rows come back as 201, 202 and 205.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.WISystemMessage.CONTENT_URI, new String[] { "*" }, null, null, "sid");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals(201, c.getInt(c.getColumnIndexOrThrow("sid")));
		c.moveToNext();
		assertEquals(202, c.getInt(c.getColumnIndexOrThrow("sid")));
		c.moveToNext();
		assertEquals(205, c.getInt(c.getColumnIndexOrThrow("sid")));
		c.close();
		// The messages tab counts the listed ones; a request notice has no button.
		View messagesTab = ((TabHost) user.main.findViewById(R.id.maintab_tabhost)).getTabWidget()
				.getChildTabViewAt(MainTabActivity.MESSAGE_INDEX);
		// The badge counts only the three listed notices, not the two skipped types.
		assertEquals("3", ((TextView) messagesTab.findViewById(R.id.sys_msg_count)).getText().toString());
		ListView list = (ListView) user.openSystemMessages().findViewById(R.id.system_message_list);
		assertEquals(View.GONE, row(list, "Someone asks to follow Old Street Noodles")
				.findViewById(R.id.accept_or_link).getVisibility());
	}

	/** A notice (430) as the stand-in sends one, handed to the app's service. */
	private void notice(int id, int type, String content, int serviceId) throws Exception {
		// NoticeTime is the current second plus the id, so later ids get later times; SId and Tid
		// both take the id.
		JSONObject json = new JSONObject().put("NoticePriority", 2).put("NoticeType", type)
				.put("NoticeContent", content).put("NoticeTime", (int) (System.currentTimeMillis() / 1000) + id)
				.put("MId", 0).put("EId", serviceId).put("CId", 0).put("SId", id).put("Aid", 430).put("Tid", id);
		DorrivelPSNotifyNoticeInd ind = new DorrivelPSNotifyNoticeInd(json.toString().getBytes(StandardCharsets.UTF_8));
		// The app's service is bound through onBind and handed a message with what 430; the host
		// then runs 200 ms so the notice is handled.
		new Messenger(user.host.service().onBind(null)).send(Message.obtain(null, 430, ind));
		user.host.run(200);
	}
}
