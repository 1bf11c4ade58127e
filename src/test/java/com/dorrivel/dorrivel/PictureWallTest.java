/*
 * Checks a service's picture wall on its business card, opened in my-service mode against the
 * backend: adding a picture by pick and crop, deleting it in the gallery, and the limit of eight
 * pictures that takes the place of the add tile. The first two tests find the card through
 * MyServiceTest helpers, tap wall cells with tap(), and read the card's private picture list with
 * pictures(). The last test runs DorrivelPSUploadImage.uploadImage against a local HttpServer that
 * records every request's headers and body. It then checks the chunk headers, the joined bytes,
 * the refused-chunk path and the missing-token path.
 */
package com.dorrivel.dorrivel;

import static com.dorrivel.dorrivel.DorrivelHost.string;
import static com.dorrivel.dorrivel.MyServiceTest.ADMIN;
import static com.dorrivel.dorrivel.MyServiceTest.imageFile;
import static com.dorrivel.dorrivel.MyServiceTest.openMyServices;
import static com.dorrivel.dorrivel.MyServiceTest.pickAndCrop;
import static com.dorrivel.dorrivel.MyServiceTest.until;
import static com.dorrivel.dorrivel.MyServiceTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.Gallery;
import android.widget.ListView;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.util.HorizontalListView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

// A service's picture wall on its business card in my-service mode: a picture added (picked, cropped,
// uploaded with the service id, then 560) and deleted in the editable gallery (540); the chunked upload.
@RunWith(RobolectricTestRunner.class)
public class PictureWallTest {

	@Test
	public void aPictureAddedToTheWallIsDeletedInTheGallery() throws Exception {
		DorrivelHost host = new DorrivelHost();
		MyServiceActivity mine = openMyServices(host, MyServiceTest.start(host, ADMIN), 2);
		ListView list = (ListView) mine.findViewById(R.id.my_service_list);
		// The first row of My services is the admin's service whose card is opened and edited
		// below.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CompanyDetailActivity card = MyServiceTest.card(host);
		HorizontalListView wall = (HorizontalListView) card.findViewById(R.id.company_detail_picture_list);
		// Only the add tile.
		assertEquals(1, wall.getAdapter().getCount());
		tap(wall, 0);
		File image = imageFile();
		Intent crop = pickAndCrop(card, image);
		// The crop result is handed back as a crop app would return it, with the bitmap in the
		// "data" extra; the card uploads it and refreshes the wall, so the wait below polls until
		// the adapter holds the new picture and the add tile, a count of 2.
		shadowOf(card).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(image.getPath())));
		until(host, () -> wall.getAdapter().getCount() == 2);
		// Index 0 holds the new picture, ahead of the add tile; its Image value is the name the
		// backend gave, of the form pic<digits>.jpg.
		String url = (String) pictures(card).get(0).get("Image");
		assertTrue(url, url.matches("pic\\d+\\.jpg"));

		// The picture opens in the gallery, deletable; deleting the only one closes it.
		tap(wall, 0);
		DorrivelGalleryActivity gallery = host.waitFor(DorrivelGalleryActivity.class, 5000);
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.gallery_gallery)).getAdapter().getCount());
		gallery.findViewById(R.id.gallery_delete).performClick();
		// The latest dialog is the confirmation raised by the delete button; its positive button
		// sends the delete.
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.delete_picture), shadowOf(sure).getMessage().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(host, string(R.string.delete_success));
		// Deleting the only picture finishes the gallery, so the activity waited for is the very
		// card instance opened above.
		assertEquals(card, host.waitFor(CompanyDetailActivity.class, 5000));
		// The card asks the server for its wall again: only the add tile.
		until(host, () -> wall.getAdapter().getCount() == 1);
		assertTrue(pictures(card).get(0).containsKey("ImageId"));
	}

	// ---- rules -------------------------------------------------------------------------------------

	// A wall holds 8 pictures: the add tile shows below 8 only, and then the last picture opens the
	// gallery instead of the image menu.
	@Test
	public void theAddTileShowsBelowEightPictures() throws Exception {
		DorrivelHost host = new DorrivelHost();
		MainTabActivity main = MyServiceTest.start(host, ADMIN);
		// The eight pictures go straight to the backend through uploadImage with the service's id,
		// not through the screens, so the card shows a full wall the first time it loads; an
		// mErrorId of 0 marks each upload as accepted.
		int books = DorrivelHost.backend().serviceId("South Town Books");
		byte[] token = DorrivelService.getLogonToken(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 8; i++) {
			assertEquals(0, DorrivelPSUploadImage.uploadImage(DorrivelHost.backend().uploadUrl(), DorrivelPSUploadImage.PICTURE_TYPE_PNG,
					DorrivelPSUploadImage.USED_TYPE_PICTURE_WALL, token, png(i), books, 0).mErrorId);
		}
		ListView list = (ListView) openMyServices(host, main, 2).findViewById(R.id.my_service_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CompanyDetailActivity card = MyServiceTest.card(host);
		HorizontalListView wall = (HorizontalListView) card.findViewById(R.id.company_detail_picture_list);
		// With eight pictures the count is 8 and hasAddPicture is false, so the add tile is gone
		// rather than shown as a ninth cell.
		until(host, () -> wall.getAdapter().getCount() == 8);
		assertFalse(DorrivelActivityCommon.hasAddPicture(pictures(card)));
		tap(wall, 7);
		DorrivelGalleryActivity gallery = host.waitFor(DorrivelGalleryActivity.class, 5000);
		// Position 7, the last picture, opens the gallery on that same picture instead of raising
		// the image menu.
		assertEquals(7, ((Gallery) gallery.findViewById(R.id.gallery_gallery)).getSelectedItemPosition());

		// One deleted: seven and the add tile, which opens the image menu.
		gallery.findViewById(R.id.gallery_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(host, string(R.string.delete_success));
		gallery.onBackPressed();
		host.waitFor(CompanyDetailActivity.class, 5000);
		// After one delete the wall holds seven pictures plus the add tile, so the count is again
		// 8, but position 7 is now the add tile.
		until(host, () -> wall.getAdapter().getCount() == 8 && DorrivelActivityCommon.hasAddPicture(pictures(card)));
		// The dialog shown before the tap is kept so the check below can tell a newly raised image
		// menu from an older dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(wall, 7);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// The upload as DorrivelPSUploadImage sends it: chunks of 5120 bytes, each a POST with the whole
	// size, its offset and length, the last flag on the chunk that reaches the end, the CRC-32 of the
	// whole image (as an int) and the service id when there is one; the result comes from the last
	// reply. A refused chunk ends the upload with no result; with no token nothing is sent.
	@Test
	public void theUploadGoesInChunksWithTheWholeImagesCrc() throws Exception {
		// Each request's headers are stored under upper-cased names, because the HttpServer's
		// header map does not keep the case the client sent. Every body is appended to one stream,
		// so the joined chunks can be compared with the source bytes.
		List<Map<String, String>> chunks = new ArrayList<Map<String, String>>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Index of the chunk to answer with 500. A value of -1 matches no request, since
		// chunks.size() - 1 is at least 0 once a chunk has been recorded.
		int[] refuse = { -1 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", ex -> {
			Map<String, String> h = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
				h.put(e.getKey().toUpperCase(), e.getValue().get(0));
			}
			// The handler runs on the server's thread; the list entry and the body bytes are
			// written together under one lock.
			synchronized (chunks) {
				chunks.add(h);
				body.write(ex.getRequestBody().readAllBytes());
			}
			if (chunks.size() - 1 == refuse[0]) {
				ex.sendResponseHeaders(500, -1);
			} else {
				// An accepted chunk gets the result headers and a JSON body with ErrorId 0; the
				// test expects url, picture id and error to come from the last of these replies.
				ex.getResponseHeaders().add("FINAL-URL", "pic77.jpg");
				ex.getResponseHeaders().add("FINAL-PID", "77");
				byte[] out = "{\"ErrorId\":0}".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			}
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
		byte[] token = "tok".getBytes(StandardCharsets.UTF_8);
		try {
			// The random bytes use a fixed seed. With 12000 bytes and chunks of 5120, the chunks
			// start at 0, 5120 and 10240, and the last is 12000 - 10240 = 1760 bytes long and the
			// only one flagged as last.
			byte[] data = new byte[12000];
			new Random(3).nextBytes(data);
			CRC32 crc = new CRC32();
			crc.update(data);
			DorrivelPSStruct.UploadImageResult r = DorrivelPSUploadImage.uploadImage(url, DorrivelPSUploadImage.PICTURE_TYPE_JPEG,
					DorrivelPSUploadImage.USED_TYPE_PICTURE_WALL, token, data, 1002, 0);
			assertEquals(3, chunks.size());
			int[] offsets = { 0, 5120, 10240 };
			int[] lengths = { 5120, 5120, 1760 };
			for (int i = 0; i < 3; i++) {
				Map<String, String> h = chunks.get(i);
				assertEquals("12000", h.get("FILE-SIZE"));
				assertEquals(String.valueOf(offsets[i]), h.get("FILE-OFFSET"));
				assertEquals(String.valueOf(lengths[i]), h.get("FILE-LENGTH"));
				assertEquals(i == 2 ? "1" : "0", h.get("TRANSMIT-ISLAST"));
				// The CRC header carries the 32-bit checksum cast to int, so a checksum above
				// Integer.MAX_VALUE shows as a negative decimal.
				assertEquals(String.valueOf((int) crc.getValue()), h.get("TRANSMIT-CRC"));
				assertEquals("1", h.get("TRANSMIT-USED-TYPE"));
				assertEquals("tok", h.get("USER-TOKEN"));
				// 1002 is the service id passed to uploadImage; an id of 0 leaves this header out,
				// as the next call checks.
				assertEquals("1002", h.get("SID-WILL-BE-SET"));
				assertFalse(h.containsKey("UID-WILL-BE-SET"));
			}
			assertArrayEquals(data, body.toByteArray());
			assertEquals(0, r.mErrorId);
			assertEquals("pic77.jpg", r.mUrl);
			assertEquals(77, r.mPId);

			// No service id, no header.
			chunks.clear();
			DorrivelPSUploadImage.uploadImage(url, DorrivelPSUploadImage.PICTURE_TYPE_JPEG,
					DorrivelPSUploadImage.USED_TYPE_WI_MESSAGE, token, new byte[100], 0, 0);
			assertFalse(chunks.get(0).containsKey("SID-WILL-BE-SET"));

			// The second chunk refused: no third, no result.
			chunks.clear();
			// The second request (index 1) gets a 500: uploadImage stops, sends no third chunk and
			// returns null.
			refuse[0] = 1;
			assertNull(DorrivelPSUploadImage.uploadImage(url, DorrivelPSUploadImage.PICTURE_TYPE_JPEG,
					DorrivelPSUploadImage.USED_TYPE_PICTURE_WALL, token, data, 1002, 0));
			assertEquals(2, chunks.size());

			chunks.clear();
			// A null token makes uploadImage return null before any request is sent, so the list
			// stays empty.
			assertNull(DorrivelPSUploadImage.uploadImage(url, DorrivelPSUploadImage.PICTURE_TYPE_JPEG,
					DorrivelPSUploadImage.USED_TYPE_PICTURE_WALL, null, data, 1002, 0));
			assertEquals(0, chunks.size());
		} finally {
			// Stopping with no delay releases the port even when an assertion above has failed.
			server.stop(0);
		}
	}

	/**
	 * Clicks a wall cell as the list itself would, with that position's view built from the
	 * adapter and an id of 0.
	 */
	private static void tap(HorizontalListView wall, int position) {
		wall.performItemClick(wall.getAdapter().getView(position, null, wall), position, 0);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, Object>> pictures(CompanyDetailActivity card) {
		// Reads the card's private mPictureList by reflection; it is the same list that
		// hasAddPicture inspects.
		return (ArrayList<HashMap<String, Object>>) ReflectionHelpers.getField(card, "mPictureList");
	}

	/** A small distinct picture. */
	private static byte[] png(int i) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		// Only the green channel varies, because the shift binds tighter than the OR. For example
		// i = 2 gives 0xFF003C00, and the eight pictures run from green 0 to 210, so each PNG
		// differs.
		b.eraseColor(0xFF000000 | (i * 30) << 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
