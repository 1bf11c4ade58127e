/*
 * Drives the app under Robolectric through DorrivelHost to check how a published message is shown.
 * Each screen test puts a message on the backend, either through an AdminPhone that uploads and
 * publishes or through backend().publishVideo. It then starts as the follower account, follows the
 * service from its card and refreshes HomeActivity's followed list. After that it opens the detail
 * screen, the full-screen viewer or the in-app browser from that list. Two tests call the emoji
 * and age-text helpers directly with no host. png and gif build image bytes with ImageIO, so the
 * expected sizes and colours are known in advance.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.util.DorrivelGestureImageView;
import com.dorrivel.dorrivel.util.DorrivelUtil;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// A message in detail (WiMessageActivity) and its picture full screen (DorrivelImageView), with
// messages that the service's admin publishes from another phone, against the stand-in.
@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

	/**
	 * The current test's host, replaced by each screen test before openHomeFollowing uses it; the
	 * emoji and time tests leave it unset.
	 */
	private DorrivelHost mHost;

	/**
	 * Runs before every test; the GIF test's file paths sit under the external storage directory,
	 * which depends on this mounted state.
	 */
	@Before
	public void mountMemoryCard() {
		// A phone with its memory card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void detailShowsEmojiLinkPictureAndCounts() throws Exception {
		// A new start: the previous one's process (and its connection) ends first.
		mHost = new DorrivelHost();
		int books = DorrivelHost.backend().serviceId("South Town Books");
		// A second account, separate from the follower that openHomeFollowing starts as.
		AdminPhone admin = new AdminPhone("13900000002", "seed123456");
		// upload returns the picture's name, which publish attaches and the GIF test later reuses
		// as a file name.
		String pic = admin.upload(png(Color.GREEN), DorrivelPSUploadImage.PICTURE_TYPE_PNG, books);
		String link = "http://127.0.0.1/club/video";
		// publish returns the message id, which storedInt uses to find the stored row.
		int mid = admin.publish(books, "Club night \ue415 watch " + link, pic);
		admin.comment(books, mid, "See you there");
		admin.favourite(books, mid);
		admin.close();

		final HomeActivity home = openHomeFollowing(books);
		// Clicks list position 1 with no view and id 0; the test expects the message just
		// published to sit there.
		home.mListView.performItemClick(null, 1, 0);
		final WiMessageActivity detail = mHost.waitFor(WiMessageActivity.class, 10000);
		assertEquals("South Town Books", text(detail, R.id.wimessage_company_name));
		// Either text is accepted because a minute may pass between publishing and display.
		assertTrue(text(detail, R.id.wimessage_time).matches("just now|1 min ago"));

		// The emoji is drawn as its picture; the link opens the in-app browser.
		Spanned content = (Spanned) ((TextView) detail.findViewById(R.id.wimessage_content)).getText();
		assertEquals("Club night \ue415 watch " + link, content.toString());
		ImageSpan[] emoji = content.getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, emoji.length);
		// Worked number: "Club night " is 11 characters, so the emoji's image span starts at index
		// 11.
		assertEquals(11, content.getSpanStart(emoji[0]));
		// A tap on the link clicks the first clickable span there, as LinkMovementMethod does.
		int at = content.toString().indexOf(link);
		// A zero-width range at the link's first character returns the spans that cover that
		// position.
		ClickableSpan[] links = content.getSpans(at, at, ClickableSpan.class);
		assertEquals(link, content.subSequence(content.getSpanStart(links[0]), content.getSpanEnd(links[0])).toString());

		// The counts come from 440 and are stored with the message.
		mHost.until(() -> "1".equals(text(detail, R.id.comment_number)));
		// The stored favourite count is 1, from the single admin favourite.
		assertEquals(1, storedInt(mid, "FavoriteNum"));
		// The picture comes from the picture server.
		final ImageView picture = (ImageView) detail.findViewById(R.id.wimessage_content_picture);
		mHost.until(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, detail.findViewById(R.id.wimessage_content_picture_progress).getVisibility());
		// It is on screen at its own size, under the text.
		mHost.until(() -> picture.getHeight() > 0);
		// 40 by 30 is the size png() draws, so the picture is shown unscaled.
		assertEquals(40, picture.getWidth());
		assertEquals(30, picture.getHeight());
		assertTrue(picture.getGlobalVisibleRect(new Rect()));
		picture.performClick();
		mHost.waitFor(DorrivelImageView.class, 5000);

		// Calls the span's onClick directly with the content view, standing in for a tap.
		links[0].onClick(detail.findViewById(R.id.wimessage_content));
		BroswerActivity browser = mHost.waitFor(BroswerActivity.class, 5000);
		assertEquals(link, shadowOf((WebView) browser.findViewById(R.id.broswer_webview)).getLastLoadedUrl());
	}

	@Test
	public void pictureFullScreenPlaysGifAndSaves() throws Exception {
		// A new start: the previous one's process (and its connection) ends first.
		mHost = new DorrivelHost();
		int books = DorrivelHost.backend().serviceId("South Town Books");
		AdminPhone admin = new AdminPhone("13900000002", "seed123456");
		String gif = admin.upload(gif(Color.RED, Color.BLUE), DorrivelPSUploadImage.PICTURE_TYPE_GIF, books);
		admin.publish(books, "Our new sign, blinking.", gif);
		admin.close();

		// From the list row: the preview in a popup, then the original full screen.
		final HomeActivity home = openHomeFollowing(books);
		ListView list = home.mListView;
		// getView builds a new row view for position 1 rather than the one on screen; only its
		// preview_image is used to open the popup.
		View row = list.getAdapter().getView(1, null, list);
		home.showImageInPopuoWindow(row.findViewById(R.id.preview_image));
		home.onViewOriginalImageClick(null);
		DorrivelImageView viewer = mHost.waitFor(DorrivelImageView.class, 5000);
		final DorrivelGestureImageView image = (DorrivelGestureImageView) viewer.findViewById(R.id.original_image);
		// The GIF plays: GifDecoder's frames take turns on the screen.
		mHost.until(() -> ReflectionHelpers.getField(image, "mGifDecoder") != null);
		final GifDecoder frames = ReflectionHelpers.getField(image, "mGifDecoder");
		assertEquals(2, frames.getFrameCount());
		// Compares the shown bitmap with frame 1 by object identity, so the wait ends only once
		// playback has moved past frame 0.
		mHost.until(() -> shown(image) == frames.getFrame(1));
		// Frame 1 is BLUE because gif() writes one frame for each argument in order.
		assertEquals(Color.BLUE, frames.getFrame(1).getPixel(0, 0));

		viewer.findViewById(R.id.save).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "dorrivel/dorrivel_save/" + gif);
		assertTrue(saved.exists());
		// The toast text serves as the failure message; startsWith allows extra text after the
		// success string.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(viewer.getString(R.string.save_picture_success)));
		// Only the lengths of the saved file and the cached download are compared, not their
		// bytes.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "dorrivel/WI_IMAGE/" + gif).length(),
				saved.length());
	}

	@Test
	public void emojiGoesOutAsItsCodeAndComesBackAsItsPicture() {
		Context context = RuntimeEnvironment.getApplication();
		// The editor's emoji list and its <img src=id/> spans, as CommonEditActivity builds them.
		ArrayList<Integer> emojiIds = new ArrayList<Integer>();
		// Resource ids follow emojiIconNames order, matching the list that the editor builds.
		for (String name : EmojiUtil.emojiIconNames) {
			emojiIds.add(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
		}
		// Each img tag's src is a drawable resource id, and the conversion must turn it back into
		// its emoji code.
		CharSequence typed = Html.fromHtml("Hi <img src=" + R.drawable.e415 + "/> and <img src=" + R.drawable.e001
				+ "/>!", null, null);
		assertEquals("Hi \ue415 and \ue001!", DorrivelActivityCommon.replaceEmojiToUnicodeChar(typed, emojiIds).toString());

		// Back on screen each known code is its picture; a code without one stays as it is.
		Spanned shown = (Spanned) EmojiUtil.convertEmojiUnicodeCharToImage(context, "\ue415 \ue05b \ue537");
		ImageSpan[] pictures = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, pictures.length);
		assertEquals(0, shown.getSpanStart(pictures[0]));
		assertEquals(4, shown.getSpanStart(pictures[1]));
		// Null input gives empty text rather than an exception.
		assertEquals("", EmojiUtil.convertEmojiUnicodeCharToImage(context, null).toString());
	}

	@Test
	public void timeTextsFollowTheMessageAge() {
		// Seconds since the epoch, matching the int timestamps that getTimeDiffrence takes.
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals("just now", DorrivelUtil.getTimeDiffrence(now - 30));
		assertEquals("1 min ago", DorrivelUtil.getTimeDiffrence(now - 90));
		// Worked number: 5400 s is 1.5 hours and reads "1 h ago", so partial units are dropped.
		assertEquals("1 h ago", DorrivelUtil.getTimeDiffrence(now - 5400));
		// 86400 + 600 s is one day and ten minutes, which gives "1 d ago".
		assertEquals("1 d ago", DorrivelUtil.getTimeDiffrence(now - 86400 - 600));
		// From 30 days on, the date.
		int old = now - 31 * 86400;
		// old * 1000L widens to long before multiplying, so the milliseconds do not overflow int.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old * 1000L)), DorrivelUtil.getTimeDiffrence(old));
		// No time: the list hides the text.
		assertNull(DorrivelUtil.getTimeDiffrence(0));
	}

	// A message with a video: its play icon shows over the preview, and a tap opens the video link in
	// the in-app browser.
	@Test
	public void videoLinkOpensTheBrowser() throws Exception {
		mHost = new DorrivelHost();
		int noodles = DorrivelHost.backend().serviceId("Old Street Noodles");
		String video = "http://127.0.0.1/video/noodles.mp4";
		// Published straight on the backend with no admin phone; "noodles.jpg" is the preview
		// picture's name.
		DorrivelHost.backend().publishVideo(noodles, "How we make noodles", video, "noodles.jpg");

		HomeActivity home = openHomeFollowing(noodles);
		home.mListView.performItemClick(null, 1, 0);
		WiMessageActivity detail = mHost.waitFor(WiMessageActivity.class, 10000);
		assertEquals("How we make noodles", text(detail, R.id.wimessage_content));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.icon_vedioplay_intext).getVisibility());
		// A tap on the preview picture of a video message opens the video link, not the
		// full-screen viewer.
		detail.findViewById(R.id.wimessage_content_picture).performClick();
		BroswerActivity browser = mHost.waitFor(BroswerActivity.class, 5000);
		assertEquals(video, shadowOf((WebView) browser.findViewById(R.id.broswer_webview)).getLastLoadedUrl());
	}

	private HomeActivity openHomeFollowing(int serviceId) throws Exception {
		// Starts the app as the follower account, whichever test calls it.
		mHost.launchAs("13900000001", 1);
		MainTabActivity main = mHost.waitFor(MainTabActivity.class, 20000);
		CompanyDetailActivity.showActivity(main, serviceId);
		final CompanyDetailActivity card = mHost.waitFor(CompanyDetailActivity.class, 10000);
		// The card's name text becomes non-empty only after the service's data has arrived.
		mHost.until(() -> ((TextView) card.findViewById(R.id.company_detail_name)).getText().length() > 0);
		card.findViewById(R.id.company_detail_follow).performClick();
		// The follow is confirmed once the button shows the unfollow label.
		mHost.until(() -> card.getString(R.string.company_detail_unfollow).equals(text(card, R.id.company_detail_follow)));
		card.TitleButtonReturn(null);

		// The followed tab is an embedded activity, reached through main's local activity manager
		// and then that activity's own TabHost.
		android.widget.TabHost tabs = (android.widget.TabHost) main.mLocalActivityManager.getCurrentActivity()
				.findViewById(R.id.followed_main_tabhost);
		// HomeActivity is taken as the context of the first child view of the current tab's
		// content.
		final HomeActivity home = (HomeActivity) ((android.view.ViewGroup) tabs.getCurrentView()
				.findViewById(android.R.id.content)).getChildAt(0).getContext();
		((DorrivelMessageListView) home.mListView).RefreshListView(DorrivelMessageListView.LOADING_LATEST_INFO);
		// Polls until the list holds more than three entries.
		mHost.until(() -> home.getContentValuesList().size() > 3);
		return home;
	}

	private static Bitmap shown(ImageView image) {
		Drawable d = image.getDrawable();
		// Returns null for any other drawable, so the polling at 290 keeps waiting.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * Reads the message's row from the WIFavoriteMessage provider, fails if the row is missing,
	 * and closes the cursor before returning.
	 */
	private int storedInt(int messageId, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DorrivelContentURI.WIFavoriteMessage.CONTENT_URI, new String[] { "*" }, "MessageId=" + messageId, null, null);
		assertTrue(c.moveToFirst());
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		return value;
	}

	private static byte[] png(int color) throws Exception {
		// A solid 40 by 30 RGB image; PNG is lossless, so the colour survives the upload.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A GIF of one solid frame per colour. */
	private static byte[] gif(int... colors) throws Exception {
		// Uses the first GIF writer that ImageIO offers; writing a sequence gives one frame per
		// colour.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.prepareWriteSequence(null);
		for (int color : colors) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					img.setRGB(x, y, color);
				}
			}
			writer.writeToSequence(new IIOImage(img, null, null), null);
		}
		// endWriteSequence finishes the GIF before the stream is closed and its bytes are read.
		writer.endWriteSequence();
		stream.close();
		return out.toByteArray();
	}

}
