/*
 * Drives the personal profile screen against the backend: saving its fields, the e-mail check, the
 * birthday's fixed zone, and adding pictures from the album or the camera followed by a crop. The
 * screen is reached from row 0 of the More tab's settings list. openProfile() waits for a new
 * user-information refresh broadcast before returning, so each test reads the screen only after
 * the reply has filled it. Pick, capture and crop start other apps, so the tests take each started
 * intent, check it, and hand back a result with receiveResult. until() polls the host until a
 * condition on a subject holds or the time runs out.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.DorrivelHost.text;
import static com.dorrivel.dorrivel.MyServiceTest.imageFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.util.HorizontalListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Edit the personal profile and add personal pictures, from the More tab, against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void editProfileSavesItAndTheNextStartReadsItBack() throws Exception {
		DorrivelHost host = start();
		ProfileActivity profile = openProfile(host);
		// The number field shows the account that start() logged in with.
		assertEquals("13900000001", text(profile, R.id.profile_num));
		((EditText) profile.findViewById(R.id.profile_nickname)).setText("Lin Yu");
		EditText email = (EditText) profile.findViewById(R.id.profile_email);
		email.setText("lin@example");
		setBirthday(profile);
		spinner(profile, R.id.profile_vocation).setSelection(3);
		spinner(profile, R.id.profile_education).setSelection(4);
		spinner(profile, R.id.profile_region).setSelection(30);

		// The app's check refuses an e-mail without a dotted domain; nothing is sent.
		button(profile, R.string.profile_save).performClick();
		assertEquals(string(R.string.profile_not_email), ShadowToast.getTextOfLatestToast());
		// A failed check leaves the profile screen open as the current activity.
		assertEquals(ProfileActivity.class, host.current().getClass());

		email.setText("lin@example.com");
		button(profile, R.string.profile_save).performClick();
		// A good save closes the profile and returns to the main tabs, where the success toast is
		// the latest one.
		MainTabActivity main = host.waitFor(MainTabActivity.class, 10000);
		assertEquals(string(R.string.profile_save_success), ShadowToast.getTextOfLatestToast());
		DorrivelProfile prefs = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());
		// Spinner position 30 is region 31: the region list skips index 23.
		assertEquals(31, prefs.getInt("profile_region", 0));
		// The followed screen's title takes the new nickname; it is polled for up to 2 s.
		until(host, 2000, main, m -> "Lin Yu".equals(followedTitle(m)));

		// The next start, with the profile forgotten on the phone, reads it back from the server.
		for (String key : new String[] { "profile_nick", "profile_email", "profile_birthday" }) {
			// The saved values are blanked, so the next start's screens can only show what the
			// server sends back.
			prefs.setString(key, "");
		}
		for (String key : new String[] { "profile_vocation", "profile_education", "profile_region" }) {
			prefs.setInt(key, 0);
		}
		host = new DorrivelHost();
		host.launch();
		main = host.waitFor(MainTabActivity.class, 20000);
		until(host, 5000, main, m -> "Lin Yu".equals(followedTitle(m)));
		profile = openProfile(host);
		assertEquals("Lin Yu", text(profile, R.id.profile_nickname));
		assertEquals("lin@example.com", text(profile, R.id.profile_email));
		assertEquals("1990-05-17", text(profile, R.id.profile_birthday));
		assertEquals(3, spinner(profile, R.id.profile_vocation).getSelectedItemPosition());
		assertEquals(4, spinner(profile, R.id.profile_education).getSelectedItemPosition());
		// The spinners come back at the positions that were set, so region 31 from the server maps
		// back to position 30.
		assertEquals(30, spinner(profile, R.id.profile_region).getSelectedItemPosition());
	}

	// The birthday is a GMT+8 date: a phone in another zone shows and saves the day that was set.
	@Test
	public void birthdayIsSavedAsSetInAZoneEastOfGmt8() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Tokyo lies east of GMT+8; the saved string must still read 19900517, the day that was
		// picked.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			DorrivelHost host = start();
			ProfileActivity profile = openProfile(host);
			setBirthday(profile);
			button(profile, R.string.profile_save).performClick();
			host.waitFor(MainTabActivity.class, 10000);
			assertEquals("19900517", DorrivelProfile.getInstance(RuntimeEnvironment.getApplication()).getString("profile_birthday", null));
		} finally {
			// The default zone applies to the whole JVM, so it is restored even when an assertion
			// fails, and later tests keep their own zone.
			TimeZone.setDefault(zone);
		}
	}

	// The app's e-mail check: no e-mail, or name@domain with a dot, is sent; anything else is refused.
	@Test
	public void emailCheckRefusesMalformedAddressesAndLetsTheEmailBeCleared() throws Exception {
		DorrivelHost host = start();
		ProfileActivity profile = openProfile(host);
		EditText email = (EditText) profile.findViewById(R.id.profile_email);
		// Each value breaks one part of the form: no @, nothing after @, nothing before @, no dot
		// in the domain, a trailing dot, and a space in the name.
		for (String bad : new String[] { "lin", "lin@", "@example.com", "lin@example", "lin@example.", "li n@example.com" }) {
			// Toasts are reset before each try, so the assertion proves that this value raised the
			// warning rather than an earlier one.
			ShadowToast.reset();
			email.setText(bad);
			button(profile, R.string.profile_save).performClick();
			// The bad value is the assertion message, so a failure names the address that got
			// through.
			assertEquals(bad, string(R.string.profile_not_email), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(ProfileActivity.class, host.current().getClass());
		DorrivelProfile prefs = DorrivelProfile.getInstance(RuntimeEnvironment.getApplication());
		// A dotted address with +, - and a subdomain is accepted, and so is the empty string,
		// which clears the e-mail.
		for (String good : new String[] { "lin.yu+news@mail-box.example.cn", "" }) {
			((EditText) profile.findViewById(R.id.profile_email)).setText(good);
			button(profile, R.string.profile_save).performClick();
			host.waitFor(MainTabActivity.class, 10000);
			assertEquals(good, prefs.getString("profile_email", null));
			// Each accepted save returns to the main tabs, so the profile is opened again for the
			// next value and for the final check.
			profile = openProfile(host);
		}
		assertEquals("", text(profile, R.id.profile_email));
	}

	@Test
	public void pictureFromTheAlbumIsCroppedUploadedShownInTheStripAndOpensInTheGallery() throws Exception {
		DorrivelHost host = start();
		ProfileActivity profile = openProfile(host);
		HorizontalListView strip = (HorizontalListView) profile.findViewById(R.id.profile_picture_list);
		// Before any picture is added, the strip holds a single cell, the add tile.
		assertEquals(1, strip.getAdapter().getCount());
		tap(strip, 0);
		// Item 0 of the image menu is the album, which starts a pick intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The album and the crop are other apps: the test hands back what they would return.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File image = imageFile();
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The crop is requested for the picked file's uri; once the cropped bitmap comes back, the
		// wait is for one picture in the list.
		crop(host, profile, Uri.fromFile(image), image, 1);
		assertEquals(2, strip.getAdapter().getCount());

		// The uploaded picture stands before the add tile and opens in the gallery, deletable.
		String url = (String) ((Map<?, ?>) profileList(profile).get(0)).get("Image");
		assertTrue(url, url.matches("pic\\d+\\.jpg"));
		tap(strip, 0);
		DorrivelGalleryActivity gallery = host.waitFor(DorrivelGalleryActivity.class, 5000);
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.gallery_gallery)).getAdapter().getCount());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_delete).getVisibility());

		// Opened again, the profile reads its pictures (PictureOwner 2) from the Picture table.
		gallery.onBackPressed();
		// Both the gallery and the profile are closed, so the next open reads the profile again
		// from the start.
		host.waitFor(ProfileActivity.class, 5000).onBackPressed();
		row(openSettings(host), R.id.ListView1, 0);
		profile = host.waitFor(ProfileActivity.class, 5000);
		assertEquals(url, ((Map<?, ?>) profileList(profile).get(0)).get("Image"));
		assertEquals(2, ((HorizontalListView) profile.findViewById(R.id.profile_picture_list)).getAdapter().getCount());
	}

	// The camera writes its shot into the media store; the app crops the store's newest image. Seven
	// pictures are kept: the eighth takes the add tile's place.
	@Test
	public void cameraShotIsTheMediaStoresNewestImageAndTheEighthEndsTheAddTile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DorrivelHost host = start();
		host.waitFor(MainTabActivity.class, 20000);
		// Seven rows with PictureOwner 2 are written straight into the Picture table, so the
		// profile opens with seven pictures and the add tile at position 7.
		for (int i = 1; i <= 7; i++) {
			ContentValues kept = new ContentValues();
			kept.put("PictureUrl", "pic" + i + ".jpg");
			kept.put("PictureId", i);
			kept.put("PictureOwner", 2);
			RuntimeEnvironment.getApplication().getContentResolver().insert(DorrivelContentURI.DorrivelPicture.CONTENT_URI, kept);
		}
		ProfileActivity profile = openProfile(host);
		tap((HorizontalListView) profile.findViewById(R.id.profile_picture_list), 7);
		// Item 1 of the image menu is the camera; its capture intent carries the media store entry
		// as EXTRA_OUTPUT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent shot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri entry = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A query of the external images table answers with one row whose _ID is the entry's id,
		// which makes the shot the store's newest image.
		RoboCursor newest = new RoboCursor();
		newest.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID));
		newest.setResults(new Object[][] { { ContentUris.parseId(entry) } });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newest);
		// The camera hands back no data intent, so the app must find the shot through the media
		// store.
		shadowOf(profile).receiveResult(shot, Activity.RESULT_OK, null);
		crop(host, profile, entry, imageFile(), 8);
		// The count stays at 8 because the eighth picture takes the add tile's cell.
		assertEquals(8, ((HorizontalListView) profile.findViewById(R.id.profile_picture_list)).getAdapter().getCount());
	}

	/** Checks the crop request for the picture, returns the cropped image and waits for the strip's pictures. */
	private static void crop(DorrivelHost host, ProfileActivity profile, Uri picture, File image, int pictures) throws Exception {
		// The crop intent is the next started activity; its data must be the uri of the picture,
		// whether that is the album file or the media store entry.
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		Bitmap cropped = BitmapFactory.decodeFile(image.getPath());
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Counts the entries of mPictureList that carry an Image key, and waits up to 10 s for
		// that count to reach pictures.
		until(host, 10000, profile, p -> profileList(p).stream().filter(m -> ((Map<?, ?>) m).containsKey("Image")).count() == pictures);
	}

	private static List<?> profileList(ProfileActivity profile) {
		return ReflectionHelpers.getField(profile, "mPictureList");
	}

	private static void tap(HorizontalListView strip, int position) {
		strip.performItemClick(strip.getAdapter().getView(position, null, strip), position, 0);
	}

	/** A start that logs the seed account in by itself, as after an earlier log-in. */
	static DorrivelHost start() throws Exception {
		DorrivelHost host = new DorrivelHost();
		host.launchAs("13900000001", 0);
		return host;
	}

	/** The More tab (4) of the main screen, as a user taps it. */
	static SettingActivity openSettings(DorrivelHost host) throws Exception {
		MainTabActivity main = host.waitFor(MainTabActivity.class, 20000);
		((TabHost) main.findViewById(R.id.maintab_tabhost)).getTabWidget().getChildTabViewAt(MainTabActivity.MORE_INDEX).performClick();
		return (SettingActivity) main.mLocalActivityManager.getCurrentActivity();
	}

	/** Taps a row of one of the settings lists. */
	static void row(Activity a, int listId, int position) {
		ListView rows = (ListView) a.findViewById(listId);
		// Builds that row's view from the adapter and clicks it, passing the position as both
		// position and id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	private static ProfileActivity openProfile(DorrivelHost host) throws Exception {
		// The screen asks the server for the profile (200) and shows the reply (201) when it comes.
		int before = refreshes();
		row(openSettings(host), R.id.ListView1, 0);
		ProfileActivity profile = host.waitFor(ProfileActivity.class, 5000);
		until(host, 5000, profile, p -> refreshes() > before);
		return profile;
	}

	/** Sets the birthday to 1990-05-17 in its date dialog, which the profile then shows. */
	private static void setBirthday(ProfileActivity profile) {
		profile.findViewById(R.id.profile_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 4 is May and the field reads 1990-05-17.
		date.updateDate(1990, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dialog's date callback before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-17", text(profile, R.id.profile_birthday));
	}

	private static int refreshes() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Counts every broadcast sent so far with the refresh action, whoever received it.
			n += "BrodcastUserInformationRefresh".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	private static String followedTitle(MainTabActivity main) {
		// The followed screen is looked up in the local activity manager by its tab label string.
		return text(main.mLocalActivityManager.getActivity(string(R.string.followed)), R.id.followed_main_title);
	}

	/**
	 * Checks first, so a condition that already holds returns at once; otherwise it calls
	 * host.run(50) between checks and fails, naming the subject, once ms has passed.
	 */
	static <T> void until(DorrivelHost host, long ms, T subject, Predicate<T> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.test(subject)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out on " + subject);
			}
			host.run(50);
		}
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}
}
