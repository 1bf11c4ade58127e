package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a user does around the services, for FollowTest, GradeReportTest and SystemMessageTest: a
 * logged-in start (a seed account stored, then the launcher), the square's search to a business card,
 * the main tabs' system messages, and logging in as another account.
 */
final class ServiceSteps {

	static final String FOLLOWER = "13900000001";
	static final String ADMIN = "13900000002";
	static final String PSW = "seed123456";

	final DorrivelHost host;
	MainTabActivity main;

	/** A new install on which the account is stored, started from the launcher up to the main tabs. */
	ServiceSteps(String account) throws Exception {
		host = new DorrivelHost();
		host.launchAs(account, 0);
		main = host.waitFor(MainTabActivity.class, 60000);
	}

	CompanyDetailActivity openCard(int serviceId) throws Exception {
		return openCard(host, main, serviceId);
	}

	/** The user searches the service's id on the square (main tab 2) and taps the one result. */
	static CompanyDetailActivity openCard(DorrivelHost host, MainTabActivity main, int serviceId) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(MainTabActivity.WISQUARE_INDEX).performClick();
		host.run(100);
		Activity square = main.mLocalActivityManager.getCurrentActivity();
		((EditText) square.findViewById(R.id.wi_square_editor)).setText(String.valueOf(serviceId));
		square.findViewById(R.id.wi_square_search).performClick();
		WiSquareSearchActivity search = host.waitFor(WiSquareSearchActivity.class, 5000);
		final ListView results = (ListView) search.findViewById(R.id.wi_square_search_list);
		host.until(() -> results.getCount() > 0);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		final CompanyDetailActivity card = host.waitFor(CompanyDetailActivity.class, 5000);
		// The card is filled in once the stand-in's business card came.
		host.until(() -> ((TextView) card.findViewById(R.id.company_detail_name)).getText().length() > 0);
		return card;
	}

	/** The user goes back (card, search results) until the main tabs show again. */
	void backToTabs() throws Exception {
		for (int i = 0; i < 5 && host.current() != main; i++) {
			host.current().onBackPressed();
			host.run(100);
		}
		assertEquals(main, host.current());
	}

	/** Main tab 1 (messages), whose first tab is the system messages. */
	SystemMessageActivity openSystemMessages() throws Exception {
		TabHost inner = (TabHost) tab(MainTabActivity.MESSAGE_INDEX).findViewById(R.id.message_tabhost);
		return (SystemMessageActivity) inner.getCurrentView().findViewById(R.id.system_message_list).getContext();
	}

	/** The user taps a main tab; its activity. */
	Activity tab(int index) throws Exception {
		TabHost tabs = (TabHost) main.findViewById(R.id.maintab_tabhost);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		host.run(100);
		return main.mLocalActivityManager.getCurrentActivity();
	}

	/** Logs out (settings tab, its dialog), then logs in as the account from the welcome page. */
	void switchAccount(String account) throws Exception {
		ListView settings = (ListView) tab(MainTabActivity.MORE_INDEX).findViewById(R.id.ListView2);
		for (int i = 0; i < settings.getAdapter().getCount(); i++) {
			if (string(R.string.setting_app_logout).equals(((Map<?, ?>) settings.getAdapter().getItem(i)).get("text"))) {
				settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		button(host.waitFor(WelcomeActivity.class, 10000), R.string.login_login).performClick();
		LoginActivity login = host.waitFor(LoginActivity.class, 5000);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(PSW);
		button(login, R.string.login_login).performClick();
		// Another account on this phone: its first use shows the intro.
		host.waitFor(IntroduceActivity.class, 15000).findViewById(R.id.introduce_skip).performClick();
		main = host.waitFor(MainTabActivity.class, 10000);
	}

	/** The latest dialog shows the text; the user taps OK. */
	void confirm(int messageId) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(string(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	void waitForText(TextView view, int textId) throws Exception {
		waitForText(view, string(textId));
	}

	void waitForText(TextView view, String text) throws Exception {
		for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) {
			host.run(50);
		}
		assertEquals(text, view.getText().toString());
	}

	void waitForToast(String text) throws Exception {
		for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The follow flag that the app stored for the service. */
	static int subscribed(int serviceId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] { "*" },
				"EnterpriseId=" + serviceId, null, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(c.getColumnIndexOrThrow("Subscribed"));
		} finally {
			c.close();
		}
	}

	/** The row of the list showing the notice text, as the list draws it. */
	static View row(ListView list, String content) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (content.contentEquals(((TextView) row.findViewById(R.id.sys_notice_content)).getText())) {
				return row;
			}
		}
		throw new AssertionError("no notice " + content);
	}
}
