/*
 * Runs the publish flow end to end against the backend and WeiboStandIn. The admin picks groups,
 * turns on Weibo sync, writes text with an emoji, attaches and previews a picture, chooses a send
 * type and sends; then a follower on a new host finds the message on the home timeline. The rule
 * tests build single screens directly with Robolectric.buildActivity and intent extras, and check
 * PublishSetting's result, the permission bit, the all-groups box, the camera path with a dropped
 * picture, and the upload screen's progress dialog. The shared steps at the end pick and upload a
 * picture, stub media store queries and build group maps. Sends to Weibo are detected by comparing
 * the size of WeiboStandIn.shares() before and after.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.DorrivelHost.button;
import static com.dorrivel.dorrivel.DorrivelHost.text;
import static com.dorrivel.dorrivel.MyServiceTest.ADMIN;
import static com.dorrivel.dorrivel.MyServiceTest.FOLLOWER;
import static com.dorrivel.dorrivel.MyServiceTest.imageFile;
import static com.dorrivel.dorrivel.MyServiceTest.openMyServices;
import static com.dorrivel.dorrivel.MyServiceTest.returnResult;
import static com.dorrivel.dorrivel.MyServiceTest.tab;
import static com.dorrivel.dorrivel.MyServiceTest.until;
import static com.dorrivel.dorrivel.MyServiceTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dorrivel.dorrivel.util.SinaWeiboUtil;
import com.weibo.android.WeiboStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Publish a message to a service's groups: My services' publish button (4180), SelectGroupActivity
// with the Weibo sync box, CommonEditActivity in publish mode (text, emoji, a picture through
// UploadImageActivity and EditImagePreviewActivity, PublishSetting's send type, 4190), read by a follower.
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	@Before
	public void freshWeibo() {
		// SinaWeiboUtil is a singleton holding the first caller's application.
		ReflectionHelpers.setStaticField(SinaWeiboUtil.class, "mInstance", null);
	}

	@Test
	public void aMessageWithAnEmojiAndAPictureGoesToTheGroupsAndWeiboAndAFollowerReadsIt() throws Exception {
		// The service id is read before any host exists; it is used later to find the service in
		// the follower's square search.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		DorrivelHost host = new DorrivelHost();
		MyServiceActivity mine = openMyServices(host, MyServiceTest.start(host, ADMIN), 2);
		ListView services = (ListView) mine.findViewById(R.id.my_service_list);
		// The publish button sits inside the first service row's view, which is built from the
		// adapter.
		services.getAdapter().getView(0, null, services).findViewById(R.id.btn_publish_wx).performClick();

		// The service's groups, all of which the admin may publish to; Weibo sync asks to bind first.
		SelectGroupActivity select = host.waitFor(SelectGroupActivity.class, 5000);
		ViewGroup groups = (ViewGroup) select.findViewById(R.id.checkbox_list_layout);
		// Two rows, the all-groups box and the single group, so ticking that group alone ticks the
		// all box as well.
		assertEquals(2, groups.getChildCount());
		groups.findViewWithTag("Default group").performClick();
		assertTrue(((CheckBox) groups.findViewWithTag(string(R.string.all_group))).isChecked());
		CheckBox weibo = (CheckBox) select.findViewById(R.id.weibo_sync_checkbox);
		weibo.performClick();
		// Ticking Weibo sync raises a dialog asking to allow posting; once it is accepted, the box
		// ends up checked.
		AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(allow).getMessage().toString().startsWith("Allow this app to post to Weibo?"));
		allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(host, weibo::isChecked);
		button(select, R.string.edit_message).performClick();

		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		assertEquals(string(R.string.edit_message), text(editor, R.id.common_edit_title));
		((EditText) editor.findViewById(R.id.common_edittext)).append("Poetry night on Friday ");
		editor.findViewById(R.id.emoji_edit_icon).performClick();
		GridView emoji = (GridView) editor.findViewById(R.id.emoji_icon_gridview);
		// The first emoji cell adds its character after the typed text, which makes up the content
		// checked after sending.
		emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);

		// A picture from the album, uploaded, then looked at.
		File image = imageFile();
		addPicture(host, editor, image);
		ImageView thumbnail = (ImageView) editor.findViewById(R.id.image_thumbnail);
		// The thumbnail opens the preview; tapping the image and returning leaves the picture
		// attached, so the thumbnail stays visible.
		thumbnail.performClick();
		EditImagePreviewActivity preview = host.waitFor(EditImagePreviewActivity.class, 5000);
		assertNotNull(((ImageView) preview.findViewById(R.id.preview_image)).getDrawable());
		preview.findViewById(R.id.preview_image).performClick();
		returnResult(editor, preview);
		host.waitFor(CommonEditActivity.class, 5000);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());

		// In the app and by SMS.
		editor.findViewById(R.id.publish_setting).performClick();
		PublishSetting setting = host.waitFor(PublishSetting.class, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.publish_method)).check(R.id.radio_publish_wx_sms);
		dialog.findViewById(R.id.publish_setting_ok).performClick();
		returnResult(editor, setting);
		host.waitFor(CommonEditActivity.class, 5000);
		// Opened again, the setting shows the type kept.
		editor.findViewById(R.id.publish_setting).performClick();
		setting = host.waitFor(PublishSetting.class, 5000);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.id.radio_publish_wx_sms, ((RadioGroup) dialog.findViewById(R.id.publish_method)).getCheckedRadioButtonId());
		dialog.findViewById(R.id.publish_setting_cacel).performClick();
		returnResult(editor, setting);
		host.waitFor(CommonEditActivity.class, 5000);

		// The number of shares recorded so far; after the send, the new share is the one at this
		// index.
		int shared = WeiboStandIn.shares().size();
		editor.findViewById(R.id.common_edit_right_button).performClick();
		waitForToast(host, string(R.string.publish_success));
		host.waitFor(MyServiceActivity.class, 5000);
		String content = "Poetry night on Friday \ue001";
		// The Weibo share carries the same text, including the emoji's character, and the path of
		// the picked file.
		until(host, () -> WeiboStandIn.shares().size() == shared + 1);
		WeiboStandIn.Share share = WeiboStandIn.shares().get(shared);
		assertEquals(content, share.text);
		assertEquals(image.getPath(), share.imagePath);

		// A follower of the service, on another start, reads it first on the home timeline.
		host = new DorrivelHost();
		// The follower logs in on a new host; following the service is what brings its messages
		// into the home timeline.
		host.launchAs(FOLLOWER, 1);
		MainTabActivity main = host.waitFor(MainTabActivity.class, 20000);
		ListView found = MyServiceTest.squareSearch(host, main, books);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		CompanyDetailActivity card = MyServiceTest.card(host);
		card.findViewById(R.id.company_detail_follow).performClick();
		// The follow button's label turning to unfollow marks the follow as done.
		until(host, () -> string(R.string.company_detail_unfollow).equals(text(card, R.id.company_detail_follow)));
		card.onBackPressed();
		host.waitFor(WiSquareSearchActivity.class, 5000).onBackPressed();
		host.waitFor(MainTabActivity.class, 5000);
		HomeActivity home = home(tab(host, main, MainTabActivity.HOMEPAGE_INDEX));
		((DorrivelMessageListView) home.mListView).RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		until(host, () -> !home.getContentValuesList().isEmpty()
				&& content.equals(home.getContentValuesList().get(0).getAsString("MessageContent")));
		assertTrue(home.getContentValuesList().get(0).getAsString("PictureUrl").matches("pic\\d+\\.jpg"));
	}

	// ---- rules -------------------------------------------------------------------------------------

	// PublishSetting opens on the editor's send type; OK returns the one ticked (0 in the app only,
	// 1 app first, 2 app and SMS), Cancel and a cancelled dialog the one it opened with.
	@Test
	public void publishSettingReturnsTheTickedTypeOnlyOnOk() throws Exception {
		new DorrivelHost();
		int[] radios = { R.id.radio_only_publish_wx, R.id.radio_prefer_pulish_wx, R.id.radio_publish_wx_sms };
		// Each opened type from 0 to 2 is tried with each way of closing: OK, Cancel, and
		// cancelling the dialog itself.
		for (int opened = 0; opened < 3; opened++) {
			for (int way = 0; way < 3; way++) {
				Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishSetting.class)
						.putExtra("sendtype", (byte) opened);
				PublishSetting setting = Robolectric.buildActivity(PublishSetting.class, intent).setup().get();
				Dialog dialog = ShadowDialog.getLatestDialog();
				RadioGroup types = (RadioGroup) dialog.findViewById(R.id.publish_method);
				assertEquals(radios[opened], types.getCheckedRadioButtonId());
				// The ticked type always differs from the opened one. For example, opened 2 ticks
				// (2 + 1) % 3 = 0, so OK must return 0 and the other two ways must return 2.
				int ticked = (opened + 1) % 3;
				types.check(radios[ticked]);
				if (way == 0) {
					dialog.findViewById(R.id.publish_setting_ok).performClick();
				} else if (way == 1) {
					dialog.findViewById(R.id.publish_setting_cacel).performClick();
				} else {
					dialog.cancel();
					// Cancelling a dialog delivers its cancel message through the main looper, so
					// the looper is idled before the result is read.
					shadowOf(Looper.getMainLooper()).idle();
				}
				assertTrue(setting.isFinishing());
				// Every way of closing ends with RESULT_OK; only the sendtype byte tells them
				// apart.
				assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
				assertEquals(way == 0 ? ticked : opened, shadowOf(setting).getResultIntent().getByteExtra("sendtype", (byte) -1));
			}
		}
	}

	// A group is offered when bit 0 (send a message) of its permission is set, as
	// DorrivelActivityCommon.checkPermission reads bit n of the mask.
	@Test
	public void permissionBitsAreReadFromTheLowestBit() {
		assertTrue(DorrivelActivityCommon.checkPermission(0x01, DorrivelActivityCommon.DORRIVEL_PERMISSION_SEND_WI_MESSAGE));
		// 0x88 is binary 1000 1000, with bits 3 and 7 set and bit 0 clear, so it gives no send
		// permission.
		assertFalse(DorrivelActivityCommon.checkPermission(0x88, DorrivelActivityCommon.DORRIVEL_PERMISSION_SEND_WI_MESSAGE));
	}

	// "All groups" ticks and clears every group and follows them; with none ticked nothing goes on;
	// the editor gets only the ticked groups.
	@Test
	public void theAllBoxFollowsTheGroupsAndOnlyTickedGroupsGoOn() throws Exception {
		new DorrivelHost();
		// Groups 7 and 9 are built with group(), which marks neither as default and sets
		// permission 0xFF on both.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(group(7, "Default group"));
		list.add(group(9, "Regulars"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectGroupActivity.class)
				.putExtra(SelectGroupActivity.EXTRA_SERVICE_ID, 1001).putExtra("group", list);
		SelectGroupActivity select = Robolectric.buildActivity(SelectGroupActivity.class, intent).setup().get();
		ViewGroup rows = (ViewGroup) select.findViewById(R.id.checkbox_list_layout);
		CheckBox all = (CheckBox) rows.findViewWithTag(string(R.string.all_group));
		CheckBox first = (CheckBox) rows.findViewWithTag("Default group");
		CheckBox regulars = (CheckBox) rows.findViewWithTag("Regulars");

		// With no group ticked, the editor button only warns and the screen stays open.
		button(select, R.string.edit_message).performClick();
		assertEquals(string(R.string.no_group_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());

		all.performClick();
		assertTrue(first.isChecked() && regulars.isChecked());
		all.performClick();
		assertFalse(first.isChecked() || regulars.isChecked());
		first.performClick();
		assertFalse(all.isChecked());
		regulars.performClick();
		assertTrue(all.isChecked());
		// Clearing one group unticks the all box and leaves the other group ticked.
		first.performClick();
		assertFalse(all.isChecked());
		assertTrue(regulars.isChecked());

		button(select, R.string.edit_message).performClick();
		assertTrue(select.isFinishing());
		Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonEditActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(1001, editor.getIntExtra(CommonEditActivity.EXTRA_SERVICE_ID, 0));
		// The editor's group list holds only the ticked group, Regulars, with cid 9.
		List<?> sent = (List<?>) editor.getSerializableExtra(CommonEditActivity.EXTRA_GROUP_LIST);
		assertEquals(1, sent.size());
		assertEquals(9, ((HashMap<?, ?>) sent.get(0)).get("cid"));
	}

	// The camera's shot (the media store's newest image) is uploaded too; a picture can be dropped in
	// its preview: with no text left there is nothing to send, and text goes alone, to Weibo too.
	@Test
	public void aCameraShotCanBeDroppedLeavingNothingToSend() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DorrivelHost host = new DorrivelHost();
		MainTabActivity main = MyServiceTest.start(host, ADMIN);
		// Row 2 of the first settings list raises a dialog, which is accepted before the editor is
		// opened.
		ProfileTest.row(ProfileTest.openSettings(host), R.id.ListView1, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(group(1, "Default group"));
		// The editor is started directly in publish mode for group 1 of the service, without the
		// group screen.
		CommonEditActivity.showActivityForNewWiMessage(main, string(R.string.edit_message), string(R.string.edit_message),
				DorrivelHost.backend().serviceId("South Town Books"), list, true);
		CommonEditActivity editor = host.waitFor(CommonEditActivity.class, 5000);
		editor.findViewById(R.id.common_edit_right_button).performClick();
		// With no text and no picture, sending only shows the empty-content toast.
		assertEquals(string(R.string.content_empty), ShadowToast.getTextOfLatestToast());

		// The camera app writes its shot into the media store entry the app made.
		editor.findViewById(R.id.camera_icon).performClick();
		Intent shot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Uri entry = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File image = imageFile();
		// Two media store answers: the images table gives the entry's id as the newest, and the
		// entry itself gives the file path under DATA. Thumbnails are stubbed with the decoded
		// file.
		store(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID, ContentUris.parseId(entry));
		store(entry, MediaStore.Images.Media.DATA, image.getPath());
		ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(image.getPath()));
		shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
		// The upload screen must receive the media store entry's uri, not the file's.
		upload(host, editor, entry);

		ImageView thumbnail = (ImageView) editor.findViewById(R.id.image_thumbnail);
		thumbnail.performClick();
		EditImagePreviewActivity preview = host.waitFor(EditImagePreviewActivity.class, 5000);
		// The preview opens on the entry uri; its delete button drops the picture, so the
		// thumbnail is hidden.
		assertEquals(entry, preview.getIntent().getData());
		button(preview, R.string.gallery_delete).performClick();
		returnResult(editor, preview);
		host.waitFor(CommonEditActivity.class, 5000);
		assertEquals(View.GONE, thumbnail.getVisibility());

		ShadowToast.reset();
		editor.findViewById(R.id.common_edit_right_button).performClick();
		assertEquals(string(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		// After host.run(300) the editor is still the current screen, so the empty message was not
		// sent.
		host.run(300);
		assertEquals(editor, host.current());

		int shared = WeiboStandIn.shares().size();
		((EditText) editor.findViewById(R.id.common_edittext)).append("Closed on Monday");
		editor.findViewById(R.id.common_edit_right_button).performClick();
		until(host, () -> WeiboStandIn.shares().size() == shared + 1);
		// A message with text only is still shared to Weibo, with no image path.
		assertNull(WeiboStandIn.shares().get(shared).imagePath);
	}

	// Closed while its picture uploads (as on a turn of the phone), the upload screen takes its
	// progress dialog with it.
	@Test
	public void theUploadsProgressDialogGoesWithItsScreen() throws Exception {
		new DorrivelHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadImageActivity.class)
				.putExtra(CommonEditActivity.IMAGE_URI_TAG, Uri.fromFile(imageFile())).putExtra(CommonEditActivity.UPLOAD_TYPE_TAG, (byte) 2);
		ActivityController<UploadImageActivity> upload = Robolectric.buildActivity(UploadImageActivity.class, intent).setup();
		button(upload.get(), R.string.upload_image).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Pausing, stopping and destroying the screen mimics a turn of the phone; the dialog must
		// be dismissed along with it.
		upload.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	// ---- steps ------------------------------------------------------------------------------------

	/** The editor's album tool: the album app returns the picture, which UploadImageActivity uploads. */
	private static void addPicture(DorrivelHost host, CommonEditActivity editor, File image) throws Exception {
		// The album tool starts a pick; its result is the file uri, which then goes to
		// UploadImageActivity.
		editor.findViewById(R.id.albums_icon).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		upload(host, editor, Uri.fromFile(image));
	}

	/** UploadImageActivity shows the picture and uploads it; the editor shows its thumbnail. */
	private static void upload(DorrivelHost host, CommonEditActivity editor, Uri picture) throws Exception {
		UploadImageActivity upload = host.waitFor(UploadImageActivity.class, 5000);
		assertEquals(picture, upload.getIntent().getParcelableExtra(CommonEditActivity.IMAGE_URI_TAG));
		assertNotNull(((ImageView) upload.findViewById(R.id.upload_image)).getDrawable());
		button(upload, R.string.upload_image).performClick();
		// The upload screen finishes itself once the upload is done, leaving the success toast as
		// the latest.
		until(host, upload::isFinishing);
		assertEquals(string(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		returnResult(editor, upload);
		host.waitFor(CommonEditActivity.class, 5000);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.image_thumbnail).getVisibility());
	}

	/** A media store answer: one row of one column for the uri. */
	private static void store(Uri uri, String column, Object value) {
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(column));
		row.setResults(new Object[][] { { value } });
		// The cursor is registered for exactly this uri, so different uris can answer their
		// queries differently within one test.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, row);
	}

	/**
	 * Builds a group map with the keys these tests pass to SelectGroupActivity: cid, name, count,
	 * a default flag set only for cid 1, and the permission mask 0xFF.
	 */
	private static HashMap<String, Object> group(int cid, String name) {
		HashMap<String, Object> g = new HashMap<String, Object>();
		g.put("cid", cid);
		g.put("name", name);
		g.put("count", 1);
		g.put("default", cid == 1);
		g.put("permission", 0xFF);
		return g;
	}

	/** The home timeline: the current tab of the main tab's followed screen. */
	private static HomeActivity home(Activity followed) {
		TabHost tabs = (TabHost) followed.findViewById(R.id.followed_main_tabhost);
		// HomeActivity is shown inside the followed screen's current tab; the activity is reached
		// through the context of the first child of that tab's content view.
		return (HomeActivity) ((ViewGroup) tabs.getCurrentView().findViewById(android.R.id.content)).getChildAt(0).getContext();
	}
}
