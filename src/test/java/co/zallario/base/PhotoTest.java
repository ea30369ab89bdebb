/*
 * Covers photo capture and photo check-ins. A gallery pick or the stubbed camera yields a full
 * bitmap to send and a square thumbnail. A check-in then writes a JPEG of at most 256000 bytes,
 * uploads it and opens the check-in detail. The helpers chain: cameraMenu opens the tile's menu,
 * pickFromGallery answers the pick intent with a written file, and photoCheckin sets a GPS fix,
 * taps the location button and runs the queued service. The app's state is read from static
 * fields, ImageCapture.SENDING_BITMAP and THUMBNAIL_IMAGE_VIEW, and the DCIM folder shows whether
 * a photo was kept.
 */
package co.zallario.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.zallario.base.activities.CameraActivity;
import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.fragments.CheckinFragment;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.ImageCapture;
import co.zallario.base.models.RecentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.Backend;
import stubs.DeviceCamera;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class PhotoTest
{
	/** Taps the tile's camera button and picks the entry with this title. */
	private static void cameraMenu(Main main, String entry)
	{
		// View 555 is the tile's camera button; its menu is the latest alert dialog.
		main.findViewById(555).performClick();
		View menu = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// The entry is waited for before it is tapped, so the tap only happens once the menu row
		// is displayed.
		Host.waitFor(() -> Views.shows(menu, entry));
		Views.tapRow(Views.find(menu, android.widget.TextView.class, entry));
	}

	/** A photo in the gallery, answered to Main's pick as the gallery app does. */
	private static void pickFromGallery(Main main) throws Exception
	{
		// A solid 800 by 600 image: the sent bitmap keeps 800 as its width, while the thumbnail is
		// cut square at the shorter side, 600.
		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		new Canvas(photo).drawColor(Color.rgb(200, 80, 40));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{ photo.compress(Bitmap.CompressFormat.JPEG, 90, out); }

		cameraMenu(main, "Select a photo");
		Intent pick = Host.nextStarted(main);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the file's URI as the result of the pick intent, as a gallery app would.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Host.waitFor(() -> true);
	}

	private static Bitmap thumbnail()
	{
		// Requires the thumbnail view to be shown and its drawable to be a BitmapDrawable.
		assertTrue(ImageCapture.THUMBNAIL_IMAGE_VIEW.isShown());
		return ((BitmapDrawable) ImageCapture.THUMBNAIL_IMAGE_VIEW.getDrawable()).getBitmap();
	}

	/** Checks in with the chosen photo; answers the JPEG the app wrote before its upload runs. */
	private static byte[] photoCheckin(Main main) throws Exception
	{
		Host.gpsFix(40.7128, -74.006, 8);
		App.fragment(main, CheckinFragment.class).tile.location.performClick();
		// The upload runs as a service; the wait ends once one is queued, while the tile's
		// progress bar must be visible.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(View.VISIBLE, Host.all(App.fragment(main, CheckinFragment.class).tile, ProgressBar.class).get(0).getVisibility());
		// The JPEG is read before the service runs, so these are the exact bytes the upload is
		// expected to send.
		byte[] sent = Files.readAllBytes(new File(main.getExternalFilesDir(null), "thumbnail.jpg").toPath());
		assertTrue(sent.length <= 256000);
		Host.runServices();
		return sent;
	}

	private static File[] dcim()
	{
		// listFiles gives null when DCIM does not exist; an empty array keeps the length checks at
		// 0.
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void galleryPhotoBecomesSquareThumbnail() throws Exception
	{
		App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		pickFromGallery(main);
		assertEquals(800, ImageCapture.SENDING_BITMAP.getWidth());
		assertEquals(600, thumbnail().getWidth());
		assertEquals(600, thumbnail().getHeight());
	}

	@Test
	public void cameraPhotoBecomesThumbnail() throws Exception
	{
		App.backend();
		DeviceCamera.install();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		cameraMenu(main, "New Photo");
		CameraActivity camera = (CameraActivity) Host.follow(main);
		// The stub camera needs its surfaces created before the shutter can take a picture.
		DeviceCamera.surfacesCreated(camera);

		// The shutter is the first ImageView with a GradientDrawable background; one ACTION_DOWN
		// takes the picture and finishes the camera.
		View shutter = Host.all(camera.getWindow().getDecorView(), ImageView.class).stream()
			.filter(v -> v.getBackground() instanceof GradientDrawable).findFirst().get();
		shutter.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(camera.isFinishing());
		// The stub camera's frame is 640 wide, so the square thumbnail is 480 by 480.
		assertEquals(640, ImageCapture.SENDING_BITMAP.getWidth());
		assertEquals(480, thumbnail().getWidth());
		assertEquals(480, thumbnail().getHeight());
	}

	@Test
	public void photoCheckinUploadsToS3AndOpensDetail() throws Exception
	{
		Backend backend = App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		pickFromGallery(main);
		byte[] sent = photoCheckin(main);

		CheckinDetailActivity detail = (CheckinDetailActivity) Host.follow(main);
		int id = RecentActivity.item.id;
		// The stored object's key is built from the new check-in's id as checkins/<id>.jpg.
		assertArrayEquals(sent, backend.object("checkins/" + id + ".jpg"));
		Host.waitFor(() -> backend.upload(id).equals("success"));
		assertEquals("Current location", detail.getActionBar().getSubtitle());
		// After a successful upload the pending bitmap is cleared, and with keep.photos at its
		// default nothing lands in DCIM.
		assertEquals(null, ImageCapture.SENDING_BITMAP);
		assertEquals(0, dcim().length);
	}

	@Test
	public void keptPhotoGoesToDcimAndRefusedUploadIsReported() throws Exception
	{
		Backend backend = App.backend();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		// Keeping photos is switched on and the backend refuses uploads, so the failure path and
		// the DCIM copy can both be checked.
		ZallaRio.setBoolean("keep.photos", true);
		backend.uploads = false;
		pickFromGallery(main);
		byte[] sent = photoCheckin(main);

		Host.waitFor(() -> "The photo failed to upload, please try again".equals(ShadowToast.getTextOfLatestToast()));
		int id = RecentActivity.item.id;
		Host.waitFor(() -> backend.upload(id).equals("failed"));
		assertEquals(null, backend.object("checkins/" + id + ".jpg"));
		// The kept copy in DCIM must be byte-identical to what was offered for upload; the pending
		// bitmap stays set after the failure.
		assertEquals(1, dcim().length);
		assertArrayEquals(sent, Files.readAllBytes(dcim()[0].toPath()));
		assertNotNull(ImageCapture.SENDING_BITMAP);

		// With the server gone the check-in answers nothing, and the screen is not left blocked.
		Backend.stop();
		try
		{
			// A second check-in tap with the server stopped; the loading dialog must close as well
			// as the toast appearing.
			App.fragment(main, CheckinFragment.class).tile.location.performClick();
			Host.waitFor(() -> "There was a problem connecting to the server.".equals(ShadowToast.getTextOfLatestToast()));
			Host.waitFor(() -> !main.loading_dialog.isShowing());
		}
		finally { Backend.start(); }
	}
}
