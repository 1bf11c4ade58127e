package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.dorrivel.dorrivel.io.DorrivelContentURI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// My services (4170) from the More tab, creating a service (fields through CommonEditActivity,
// type from the catalogs, logo picked, cropped and uploaded, 520) and editing it from its business card,
// against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	static final String FOLLOWER = "13900000001";
	static final String ADMIN = "13900000002";

	@Test
	public void myServicesListsTheServicesTheAccountRuns() throws Exception {
		DorrivelHost host = new DorrivelHost();
		ListView list = (ListView) openMyServices(host, start(host, ADMIN), 2).findViewById(R.id.my_service_list);
		assertEquals("South Town Books", name(list, 0));
		assertEquals("South Town Reading Club", name(list, 1));
		assertEquals("South Town Culture", text(list.getAdapter().getView(0, null, list), R.id.company_list_item_sub_info));

		// A row opens the service's card as its admin: publish instead of follow, and edit.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		CompanyDetailActivity card = card(host);
		assertEquals("South Town Reading Club", text(card, R.id.company_detail_name));
		assertEquals(string(R.string.send_wi_message), text(card, R.id.company_detail_follow));
		assertEquals(View.VISIBLE, card.findViewById(R.id.company_detail_title_edit).getVisibility());
		// Publish there too asks for the service's groups first: All and the default group.
		card.findViewById(R.id.company_detail_follow).performClick();
		SelectGroupActivity select = host.waitFor(SelectGroupActivity.class, 5000);
		assertEquals(2, ((ViewGroup) select.findViewById(R.id.checkbox_list_layout)).getChildCount());
	}

	@Test
	public void aServiceCreatedThroughTheFormIsListedInTheSquareAndEditedFromItsCard() throws Exception {
		DorrivelHost host = new DorrivelHost();
		MainTabActivity main = start(host, FOLLOWER);
		MyServiceActivity mine = openMyServices(host, main, 1);
		button(mine, R.string.my_service_create).performClick();
		CreateServiceActivity form = host.waitFor(CreateServiceActivity.class, 5000);
		assertEquals(View.VISIBLE, form.findViewById(R.id.create_service_contact_frame_layout).getVisibility());
		edit(host, form, R.id.service_name_edit, "Tea Hut");
		edit(host, form, R.id.service_provider_edit, "Hill Tea Ltd.");
		edit(host, form, R.id.tel2_edit, "010-5550123");
		edit(host, form, R.id.address_edit, "8 Hill Road");
		edit(host, form, R.id.contact_name_edit, "Lin");
		edit(host, form, R.id.contact_tel_edit, "13900000003");
		// The types are the server's catalogs, in their order.
		Spinner type = (Spinner) form.findViewById(R.id.user_define_service_type_spinner);
		assertEquals("Food", type.getAdapter().getItem(0));
		type.setSelection(3);
		host.run(100);
		pickLogo(host, form);

		button(form, R.string.save).performClick();
		waitForToast(host, string(R.string.create_service_success));
		int tea = DorrivelHost.backend().serviceId("Tea Hut");
		assertTrue(tea > 0);
		// My services asks for its list again: the new service is there, with the uploaded logo.
		ListView list = (ListView) host.waitFor(MyServiceActivity.class, 5000).findViewById(R.id.my_service_list);
		until(host, () -> list.getCount() == 2);
		assertEquals("Tea Hut", name(list, 1));
		assertTrue(column(tea, "LogoUrl"), column(tea, "LogoUrl").matches("pic\\d+\\.jpg"));

		// Its card, as its admin: the type chosen, and edit.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		CompanyDetailActivity card = card(host);
		assertEquals("Education", text(card, R.id.org_category));
		assertEquals("8 Hill Road", text(card, R.id.company_detail_address));
		card.findViewById(R.id.company_detail_title_edit).performClick();
		form = host.waitFor(CreateServiceActivity.class, 5000);
		assertEquals(string(R.string.modify_service), text(form, R.id.create_service_title));
		assertEquals("Tea Hut", text(form, R.id.service_name_edit));
		assertFalse(form.findViewById(R.id.service_name_edit).isClickable());
		assertEquals(View.GONE, form.findViewById(R.id.create_service_contact_frame_layout).getVisibility());
		edit(host, form, R.id.address_edit, "10 Hill Road");
		button(form, R.string.save).performClick();
		waitForToast(host, string(R.string.modify_service_success));
		// The card fetches itself again.
		assertEquals(card, host.waitFor(CompanyDetailActivity.class, 5000));
		until(host, () -> "10 Hill Road".equals(text(card, R.id.company_detail_address)));
		assertEquals("Education", text(card, R.id.org_category));

		// And the square finds it by its id.
		card.onBackPressed();
		host.waitFor(MyServiceActivity.class, 5000).onBackPressed();
		host.waitFor(MainTabActivity.class, 5000);
		assertEquals("Tea Hut", name(squareSearch(host, main, tea), 0));
	}

	// ---- rules -------------------------------------------------------------------------------------

	// The form names the first missing field (name, provider, contact, contact phone), refuses a
	// website that is only "http://" or lacks it, and stays open when the server refuses a taken name.
	@Test
	public void theFormNamesWhatIsMissingRefusesBadWebsitesAndATakenName() throws Exception {
		DorrivelHost host = new DorrivelHost();
		MyServiceActivity mine = openMyServices(host, start(host, ADMIN), 2);
		button(mine, R.string.my_service_create).performClick();
		CreateServiceActivity form = host.waitFor(CreateServiceActivity.class, 5000);
		int[] fields = { R.id.service_name_edit, R.id.service_provider_edit, R.id.contact_name_edit, R.id.contact_tel_edit };
		int[] names = { R.string.service_name_title, R.string.service_provider_title, R.string.service_contact_title,
				R.string.contact_tel_hint };
		String[] values = { "Tea Cup", "Cup Ltd.", "Wu", "13900000004" };
		for (int i = 0; i < fields.length; i++) {
			button(form, R.string.save).performClick();
			assertEquals(string(R.string.unedit_warining) + string(names[i]), ShadowToast.getTextOfLatestToast());
			edit(host, form, fields[i], values[i]);
		}
		// The contact is one line of at most 6 (12 letters): Enter at the limit adds no line and takes
		// nothing away.
		form.findViewById(R.id.contact_name_edit).performClick();
		CommonEditActivity contact = host.waitFor(CommonEditActivity.class, 5000);
		EditText name = (EditText) contact.findViewById(R.id.common_edittext);
		name.append(" Xiaoqiang");
		name.append("\n");
		assertEquals("Wu Xiaoqiang", name.getText().toString());
		assertEquals("0", text(contact, R.id.msg_remain_char_count));
		contact.findViewById(R.id.common_edit_right_button).performClick();
		returnResult(form, contact);
		assertEquals("Wu Xiaoqiang", text(host.waitFor(CreateServiceActivity.class, 5000), R.id.contact_name_edit));
		// The website editor starts with "http://": kept as it is, it is refused, and so is one without it.
		form.findViewById(R.id.web_url_edit).performClick();
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		assertEquals("http://", text(editor, R.id.common_edittext));
		editor.findViewById(R.id.common_edit_right_button).performClick();
		returnResult(form, editor);
		host.waitFor(CreateServiceActivity.class, 5000);
		for (String site : new String[] { "http://", "www.cup.example" }) {
			if (!site.equals(text(form, R.id.web_url_edit))) {
				edit(host, form, R.id.web_url_edit, site);
			}
			ShadowToast.reset();
			button(form, R.string.save).performClick();
			assertEquals(site, string(R.string.invalid_url_warning), ShadowToast.getTextOfLatestToast());
		}
		edit(host, form, R.id.web_url_edit, "http://cup.example");
		button(form, R.string.save).performClick();
		waitForToast(host, string(R.string.create_service_success));

		// The same name again: the server refuses it and the form stays for another.
		button(host.waitFor(MyServiceActivity.class, 5000), R.string.my_service_create).performClick();
		form = host.waitFor(CreateServiceActivity.class, 5000);
		for (int i = 0; i < fields.length; i++) {
			edit(host, form, fields[i], values[i]);
		}
		button(form, R.string.save).performClick();
		waitForToast(host, string(R.string.service_exist));
		host.run(500);
		assertEquals(form, host.current());
	}

	// ---- steps ------------------------------------------------------------------------------------

	/** The account stored as after an earlier log-in, then the launcher: the main tabs. */
	static MainTabActivity start(DorrivelHost host, String account) throws Exception {
		host.launchAs(account, 0);
		return host.waitFor(MainTabActivity.class, 20000);
	}

	/** The More tab's "my service" row: My services, once the server's list of count services is in. */
	static MyServiceActivity openMyServices(DorrivelHost host, MainTabActivity main, int count) throws Exception {
		Activity settings = tab(host, main, MainTabActivity.MORE_INDEX);
		ListView rows = (ListView) settings.findViewById(R.id.ListView4);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		MyServiceActivity mine = host.waitFor(MyServiceActivity.class, 5000);
		ListView list = (ListView) mine.findViewById(R.id.my_service_list);
		until(host, () -> list.getCount() == count);
		return mine;
	}

	static Activity tab(DorrivelHost host, MainTabActivity main, int index) throws Exception {
		((TabHost) main.findViewById(R.id.maintab_tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		host.run(100);
		return main.mLocalActivityManager.getCurrentActivity();
	}

	/** The business card that opened, once the server's card is shown. */
	static CompanyDetailActivity card(DorrivelHost host) throws Exception {
		CompanyDetailActivity card = host.waitFor(CompanyDetailActivity.class, 5000);
		until(host, () -> text(card, R.id.company_detail_name).length() > 0);
		return card;
	}

	/** A field of the form, typed in CommonEditActivity and saved back to the form. */
	private static void edit(DorrivelHost host, CreateServiceActivity form, int field, String value) throws Exception {
		form.findViewById(field).performClick();
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		((EditText) editor.findViewById(R.id.common_edittext)).setText(value);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		returnResult(form, editor);
		host.waitFor(CreateServiceActivity.class, 5000);
		assertEquals(value, text(form, field));
	}

	/** The logo: the album's picture, cropped by the crop app; its upload starts. */
	private static void pickLogo(DorrivelHost host, CreateServiceActivity form) throws Exception {
		form.findViewById(R.id.create_service_logo_layout).performClick();
		File image = imageFile();
		Intent crop = pickAndCrop(form, image);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(image.getPath())));
	}

	/**
	 * The image menu's album choice: the album app returns the picture; the crop app the app then
	 * asks for (returned).
	 */
	static Intent pickAndCrop(Activity a, File image) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(image), crop.getData());
		return crop;
	}

	/** The host hands no result back: the caller gets the finished screen's result as a phone gives it. */
	static void returnResult(Activity caller, Activity called) {
		assertTrue(called.isFinishing());
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
				shadowOf(called).getResultIntent());
	}

	/** The square's search by id (main tab 2): the list of the one service found. */
	static ListView squareSearch(DorrivelHost host, MainTabActivity main, int serviceId) throws Exception {
		Activity square = tab(host, main, MainTabActivity.WISQUARE_INDEX);
		((EditText) square.findViewById(R.id.wi_square_editor)).setText(String.valueOf(serviceId));
		square.findViewById(R.id.wi_square_search).performClick();
		ListView found = (ListView) host.waitFor(WiSquareSearchActivity.class, 5000).findViewById(R.id.wi_square_search_list);
		until(host, () -> found.getCount() == 1);
		return found;
	}

	/** A picture file, as the album holds it. */
	static File imageFile() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A column of the service's row as the app stored it. */
	static String column(int serviceId, String name) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] { "*" },
				"Enterprise.[EnterpriseId]=" + serviceId, null, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndexOrThrow(name));
		} finally {
			c.close();
		}
	}

	static String name(ListView list, int row) {
		return text(list.getAdapter().getView(row, null, list), R.id.company_list_item_server_name);
	}

	static void waitForToast(DorrivelHost host, String text) throws Exception {
		until(host, () -> ShadowToast.showedToast(text));
	}

	static void until(DorrivelHost host, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; current " + host.current() + ", toast " + ShadowToast.getTextOfLatestToast());
			}
			host.run(50);
		}
	}
}
