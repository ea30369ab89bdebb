/*
 * Covers video recording, preview and video check-ins. Recording needs the microphone permission.
 * Segments are held on the record button, saved as numbered files in the videos folder and joined
 * into out.mp4 on Complete, which also sets ImageCapture.HAS_VIDEO and a thumbnail. The preview
 * either replays and trashes the local clip or only plays and closes a remote address. A check-in
 * uploads both the clip and its thumbnail, and with keep.videos on it also copies the clip to
 * DCIM. withVideo and recordAndComplete chain sign-in, permission, recorder and recording, so each
 * test starts with a finished clip.
 */
package co.zallario.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import co.zallario.base.activities.CheckinDetailActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.activities.VideoActivity;
import co.zallario.base.activities.VideoPreviewActivity;
import co.zallario.base.fragments.CheckinFragment;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.ImageCapture;
import co.zallario.base.models.RecentActivity;

import com.coremedia.iso.IsoFile;
import com.dramerex.support.views.SupportCameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import stubs.Backend;
import stubs.DeviceCamera;
import stubs.Host;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class VideoTest
{
	private static void touch(View view, int action)
	{
		// Uses one timestamp for down and event time, with a touch at (1, 1) inside the view.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private static boolean titled(VideoActivity video, String text)
	{
		// Reads the toolbar of the first SupportCameraView, whose title shows the recorder's state
		// and seconds counter.
		return Views.shows(Host.all(video.getWindow().getDecorView(), SupportCameraView.class).get(0).getToolbar(), text);
	}

	/** The tile's video button, beside its camera button. */
	private static View videoButton(Main main)
	{
		// The video button is the second child of the camera button's parent.
		return ((ViewGroup) main.findViewById(555).getParent()).getChildAt(1);
	}

	/** Opens the recorder from the tile's video button, as a user with the microphone allowed. */
	private static VideoActivity recorder(Main main)
	{
		videoButton(main).performClick();
		VideoActivity video = (VideoActivity) Host.follow(main);
		// Camera surfaces must exist before recording can start.
		DeviceCamera.surfacesCreated(video);
		return video;
	}

	/** Records one short segment and one that runs to the limit, then completes. */
	private static void recordAndComplete(Main main, VideoActivity video)
	{
		View record = Host.all(video.getWindow().getDecorView(), ImageView.class).stream()
			.filter(v -> v.getBackground() instanceof GradientDrawable).findFirst().get();
		touch(record, MotionEvent.ACTION_DOWN);
		// The title counts seconds against the limit; each wait holds the button until the counter
		// reaches the value before releasing.
		Host.waitFor(() -> titled(video, "01 of 04 seconds"));
		touch(record, MotionEvent.ACTION_UP);
		touch(record, MotionEvent.ACTION_DOWN);
		Host.waitFor(() -> titled(video, "04 of 04 seconds"));
		touch(record, MotionEvent.ACTION_UP);

		// Complete is found by its content description; finishing the recorder is the sign that
		// joining is done.
		Views.described(video, "Complete").performClick();
		Host.waitFor(() -> video.isFinishing());
	}

	private static File videos()
	{
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "videos");
	}

	@Test
	public void recordsSegmentsAndJoinsThemOnComplete() throws Exception
	{
		App.backend();
		DeviceCamera.install();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		// Without the microphone the tap only asks for it.
		videoButton(main).performClick();
		// Without RECORD_AUDIO, the tap only requests it and starts no activity; the answer under
		// Main.PERMISSION_AUDIO grants it.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(Host.nextStarted(main));
		Host.answerPermission(main, Main.PERMISSION_AUDIO, true, Manifest.permission.RECORD_AUDIO);

		VideoActivity video = recorder(main);
		assertTrue(titled(video, "Record"));
		// Complete with nothing recorded only shows a toast.
		Views.described(video, "Complete").performClick();
		assertEquals("Capture a video first", ShadowToast.getTextOfLatestToast());

		recordAndComplete(main, video);
		// The two segments are 0.mp4 and 1.mp4, and the joined file is out.mp4.
		assertTrue(new File(videos(), "0.mp4").exists() && new File(videos(), "1.mp4").exists());
		try (IsoFile joined = new IsoFile(new File(videos(), "out.mp4").getAbsolutePath()))
		{
			// Duration divided by timescale gives seconds, e.g. 2000 at a timescale of 1000 is
			// 2.0, checked to within 0.1.
			double seconds = (double) joined.getMovieBox().getMovieHeaderBox().getDuration() / joined.getMovieBox().getMovieHeaderBox().getTimescale();
			assertEquals(2.0, seconds, 0.1);
		}
		assertTrue(ImageCapture.HAS_VIDEO);
		assertEquals(48, ImageCapture.SENDING_BITMAP_THUMBNAIL.getWidth());

		// Tapping the thumbnail of a recorded video opens the preview activity.
		ImageCapture.THUMBNAIL_IMAGE_VIEW.performClick();
		assertEquals(VideoPreviewActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
	}

	/** Signs in with the microphone allowed, records and completes a video. */
	private static Main withVideo() throws Exception
	{
		DeviceCamera.install();
		Main main = App.signedIn(App.EMAIL, App.PASSWORD);
		// Grants the microphone up front, so the recorder opens without the permission dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		recordAndComplete(main, recorder(main));
		return main;
	}

	@Test
	public void previewReplaysTrashesAndCloses() throws Exception
	{
		App.backend();
		Main main = withVideo();
		ImageCapture.THUMBNAIL_IMAGE_VIEW.performClick();
		VideoPreviewActivity preview = (VideoPreviewActivity) Host.follow(main);
		VideoView view = Host.all(preview.getWindow().getDecorView(), VideoView.class).get(0);
		ShadowVideoView player = shadowOf(view);
		// The preview plays the local joined clip through a file URI.
		assertEquals("file://" + new File(videos(), "out.mp4").getAbsolutePath(), player.getVideoURIString());
		Host.waitFor(() -> Views.described(preview, "Replay") != null);

		Views.described(preview, "Replay").performClick();
		// Replay pauses and then restarts the player from position 0.
		assertEquals(ShadowVideoView.PAUSE, player.getPrevVideoState());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(0, view.getCurrentPosition());

		// Trash finishes the preview, clears the video state and empties the videos folder.
		Views.described(preview, "Trash").performClick();
		assertTrue(preview.isFinishing());
		assertFalse(ImageCapture.HAS_VIDEO);
		assertNull(ImageCapture.SENDING_BITMAP);
		assertEquals(0, videos().list().length);

		// Given a video_address extra, the preview plays that remote address directly and offers
		// Close but no Trash.
		VideoPreviewActivity remote = (VideoPreviewActivity) Host.start(new Intent(main, VideoPreviewActivity.class).putExtra("video_address", "https://checkin-media.s3.amazonaws.com/checkins/1.mp4"));
		assertEquals("https://checkin-media.s3.amazonaws.com/checkins/1.mp4", shadowOf(Host.all(remote.getWindow().getDecorView(), VideoView.class).get(0)).getVideoURIString());
		Host.waitFor(() -> Views.described(remote, "Close") != null);
		assertNull(Views.described(remote, "Trash"));
		Views.described(remote, "Close").performClick();
		assertTrue(remote.isFinishing());
	}

	@Test
	public void videoCheckinUploadsThumbnailAndVideo() throws Exception
	{
		Backend backend = App.backend();
		Main main = withVideo();
		// Keeping videos is on so the clip is also expected in DCIM.
		ZallaRio.setBoolean("keep.videos", true);
		byte[] clip = Files.readAllBytes(new File(videos(), "out.mp4").toPath());

		Host.gpsFix(40.7128, -74.006, 8);
		App.fragment(main, CheckinFragment.class).tile.location.performClick();
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		byte[] thumbnail = Files.readAllBytes(new File(main.getExternalFilesDir(null), "thumbnail.jpg").toPath());
		// Services are run until runServices returns 0, so any service queued by an earlier one
		// also runs.
		Host.waitFor(() -> Host.runServices() == 0);

		CheckinDetailActivity detail = (CheckinDetailActivity) Host.follow(main);
		int id = RecentActivity.item.id;
		Host.waitFor(() -> backend.upload(id).equals("success"));
		// Both files are stored under the check-in id, the clip as .mp4 and the thumbnail as .jpg.
		assertArrayEquals(clip, backend.object("checkins/" + id + ".mp4"));
		assertArrayEquals(thumbnail, backend.object("checkins/" + id + ".jpg"));
		assertFalse(ImageCapture.HAS_VIDEO);
		assertNull(ImageCapture.SENDING_BITMAP);
		File[] dcim = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
		// DCIM holds only the kept clip, byte-identical to the upload.
		assertEquals(1, dcim.length);
		assertTrue(dcim[0].getName().endsWith(".mp4"));
		assertArrayEquals(clip, Files.readAllBytes(dcim[0].toPath()));
		assertEquals("Just now", detail.getActionBar().getTitle());
	}
}
