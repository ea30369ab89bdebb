/*
 * Builds a camera screen: a SurfaceView preview, a toolbar strip pinned to the top and a
 * translucent bottom bar with left, center and right button groups. The camera and the
 * MediaRecorder open only in surfaceCreated, so capture calls need the surface to exist first.
 * They are released again in surfaceDestroyed and onDetachedFromWindow. Photos and video clips go
 * to numbered files under the app's external photos and videos folders, and each capture takes the
 * first free index. Recording can be started and stopped many times, each start writing a new
 * clip. A 250 ms timer adds up recorded time across all clips up to a maximum, and compileVideo
 * appends every clip into out.mp4.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportFiles;
import com.dramerex.support.utilities.SupportGraphics;
import com.dramerex.support.utilities.SupportMath;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SupportCameraView extends RelativeLayout
{
	/**
	 * Null until surfaceCreated opens it, and null again after release.
	 */
	private Camera camera;
	/**
	 * Set only after initializeCamera succeeds; the preview layout and prepareRecording both
	 * depend on it.
	 */
	private CamcorderProfile camcorder_profile;

	/**
	 * Given by the surface callback and handed to the camera as its preview display.
	 */
	private SurfaceHolder surface_holder;
	private SurfaceView surface_view;

	private LinearLayout bottom_layout;
	private LinearLayout button_layout;
	private LinearLayout left_buttons;
	private LinearLayout center_buttons;
	private LinearLayout right_buttons;

	/**
	 * Container aligned to the parent top; it stays empty until getToolbar fills it.
	 */
	private LinearLayout toolbar_layout;
	private SupportToolbar2 toolbar;

	private Context context;

	/**
	 * Children are added in drawing order: preview first, so the toolbar and bottom bar overlay
	 * it.
	 */
	public SupportCameraView(Context _context)
	{
		super(_context);

		context = _context;

		surface_view = new SurfaceView(_context);
		// The camera can't show a preview until the surface exists, so all camera setup waits for
		// this callback.
		surface_view.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				surface_holder = holder;

				initializeCamera();
				initializeMediaRecorder();

				surface_view.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						// Each touch asks the camera to focus with no callback; returning false
						// lets the touch go on to other handling.
						camera.autoFocus(null);
						return false;
					}
				});

				surface_view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
				{
					// Inside these LayoutParams, getWidth and getHeight resolve to the enclosing
					// view, so the preview is sized from the camera view's current size.
					public RelativeLayout.LayoutParams make()
					{
						// Without a camera there is no profile, and the view keeps its own size.
						if (camcorder_profile == null) { return this; }

						// Fit the preview to the view while keeping the profile's aspect ratio
						float ratio = (float) camcorder_profile.videoFrameHeight / (float) camcorder_profile.videoFrameWidth;
						// ratio is frame height over width, which is the width-to-height of the
						// preview once it is turned 90 degrees for portrait.
						int fit_width = getWidth(), view_height = getHeight(), fit_height;

						// Example with a 720x480 profile (ratio 0.667). A 1080x1920 view gives
						// 0.5625, so the width fills and the height becomes 1080/0.667 = 1620. A
						// 1080x1200 view gives 0.9, so the height fills and the width becomes
						// 0.667*1200 = 800.
						if (ratio > ((float) fit_width / (float) view_height))
						{
							fit_height = (int) ((float) fit_width / ratio);
						}
						else
						{
							fit_width = (int) (ratio * view_height);
							fit_height = view_height;
						}

						width = Math.round(fit_width);
						height = Math.round(fit_height);
						addRule(RelativeLayout.CENTER_IN_PARENT);

						return this;
					}
				}.make());

				// The new layout params only take effect on the next layout pass, so one is
				// requested here.
				invalidate();
				surface_view.requestLayout();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// surfaceCreated opens both again when the surface comes back.
				if (media_recorder != null) { media_recorder.release(); media_recorder = null; }
				// Fields are nulled so that a later release in onDetachedFromWindow skips what is
				// already gone.
				if (camera != null) { camera.stopPreview(); camera.release(); camera = null; }
			}
		});

		toolbar_layout = new LinearLayout(_context);
		toolbar_layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		{
			public RelativeLayout.LayoutParams make()
			{
				addRule(RelativeLayout.ALIGN_PARENT_TOP);
				return this;
			}
		}.make());

		bottom_layout = new LinearLayout(_context);
		bottom_layout.setOrientation(LinearLayout.VERTICAL);
		bottom_layout.setGravity(Gravity.CENTER);
		// 0x7f alpha makes the bar about half transparent over the preview.
		bottom_layout.setBackgroundColor(0x7f000000);
		bottom_layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		{
			public RelativeLayout.LayoutParams make()
			{
				addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				return this;
			}
		}.make());

		button_layout = new LinearLayout(_context);
		button_layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button_layout.setPadding(SupportMath.inches(0.11f), SupportMath.inches(0.11f), SupportMath.inches(0.11f), SupportMath.inches(0.11f));
		button_layout.setGravity(Gravity.CENTER);
		// Each of the three groups has width 0 and weight 1, so each gets a third of the row
		// whatever it holds.
		button_layout.setWeightSum(3);

		left_buttons = new LinearLayout(_context);
		center_buttons = new LinearLayout(_context);
		right_buttons = new LinearLayout(_context);

		LinearLayout.LayoutParams unit = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
		{
			public LinearLayout.LayoutParams make()
			{
				weight = 1;
				return this;
			}
		}.make();

		left_buttons.setLayoutParams(unit);
		center_buttons.setLayoutParams(unit);
		right_buttons.setLayoutParams(unit);

		left_buttons.setGravity(Gravity.CENTER);
		center_buttons.setGravity(Gravity.CENTER);
		right_buttons.setGravity(Gravity.CENTER);

		button_layout.addView(left_buttons);
		button_layout.addView(center_buttons);
		button_layout.addView(right_buttons);

		bottom_layout.addView(button_layout);

		addView(surface_view);
		addView(toolbar_layout);
		addView(bottom_layout);

		setBackgroundColor(0xff000000);

		// The photos and videos folders must exist before the slot methods create files in them.
		prepareCameraCache();
	}

	/**
	 * Creates no child views and no surface, and only sets context. Layout and camera methods need
	 * the other constructor.
	 */
	public SupportCameraView(Context _context, Object o)
	{
		super(_context);

		context = _context;
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Errors during release are swallowed so that super.onDetachedFromWindow still runs.
		try
		{
			if (timer != null)
			{
				timer.cancel();
				timer.purge();
				timer = null;
			}

			if (media_recorder != null)
			{
				media_recorder.reset();
				media_recorder.release();
				media_recorder = null;
			}

			if (camera != null)
			{
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
		catch (Exception e) { }

		// Release order matters: the timer stops first so no tick touches the recorder, and the
		// recorder goes before the camera it uses.
		super.onDetachedFromWindow();
	}

	/**
	 * Creates the toolbar on first call and reuses it after that.
	 */
	public SupportToolbar2 getToolbar()
	{
		if (toolbar == null)
		{
			toolbar = new SupportToolbar2(context);
			toolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			toolbar.setTitle("Camera");
			toolbar.setToolbarForegroundColor(Color.WHITE);
			toolbar.setToolbarBackgroundColor(0x7f000000);

			toolbar_layout.addView(toolbar);
		}

		return toolbar;
	}

	/**
	 * toolbar exists only after getToolbar has been called, so call that first.
	 */
	public void addAction(String title, int icon, Runnable runnable)
	{
		toolbar.addAction(title, icon, runnable);
	}

	/**
	 * Icons are appended, so each call adds one more to the left group.
	 */
	public void addLeftAction(int drawable, final Runnable runnable)
	{
		ImageView icon = new ImageView(context);

		icon.setImageDrawable(SupportGraphics.scaledDrawableTinted(drawable, 0.25f, Color.WHITE));
		icon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (runnable != null)
					runnable.run();
			}
		});

		icon.setPadding
		(
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f)
		);

		left_buttons.addView(icon);
	}

	/**
	 * Replaces any earlier center control. The runnable fires on press and pressedRunnable fires
	 * on release, so press-and-hold can be timed, for example to record while held.
	 */
	public void setCenterAction(int icon, final int background, final int pressedBackground, final Runnable runnable, final Runnable pressedRunnable)
	{
		final GradientDrawable backgroundDrawable = new GradientDrawable()
		{
			public GradientDrawable make()
			{
				setCornerRadius(SupportMath.inches(0.25f));
				setColor(background);

				return this;
			}
		}.make();

		final GradientDrawable pressedBackgroundDrawable = new GradientDrawable()
		{
			public GradientDrawable make()
			{
				setCornerRadius(SupportMath.inches(0.25f));
				setColor(pressedBackground);

				return this;
			}
		}.make();

		final ImageView iconView = new ImageView(context);

		iconView.setClickable(true);
		iconView.setImageDrawable(SupportGraphics.scaledDrawableTinted(icon, 0.25f, Color.WHITE));

		iconView.setPadding
		(
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f)
		);

		iconView.setBackgroundDrawable(backgroundDrawable);

		iconView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Only down and up are handled, and they swap between the two rounded backgrounds.
				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:

						if (runnable != null)
							runnable.run();

						iconView.setBackgroundDrawable(pressedBackgroundDrawable);
						iconView.startAnimation(AnimationUtils.loadAnimation(SupportCameraView.this.context, R.anim.bounce_in));

						break;

					case MotionEvent.ACTION_UP:

						if (pressedRunnable != null)
							pressedRunnable.run();

						iconView.setBackgroundDrawable(backgroundDrawable);

						break;
				}

				// Returning false leaves click handling to the view, which setClickable enabled.
				return false;
			}
		});

		center_buttons.removeAllViews();
		center_buttons.addView(iconView);
	}

	/**
	 * Each call adds another line of text below the button row; nothing removes earlier hints.
	 */
	public void setCenterActionHint(String message)
	{
		TextView hint = new TextView(context);
		hint.setText(message);
		hint.setTextColor(0xffffffff);
		hint.setGravity(Gravity.CENTER);

		hint.setPadding
		(
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f),
			SupportMath.inches(0.0625f)
		);

		bottom_layout.addView(hint);
	}

	/**
	 * Same as addLeftAction, but for the right group.
	 */
	public void addRightAction(int drawable, final Runnable runnable)
	{
		ImageView icon = new ImageView(context);

		icon.setImageDrawable(SupportGraphics.scaledDrawableTinted(drawable, 0.25f, Color.WHITE));
		icon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (runnable != null)
					runnable.run();
			}
		});

		icon.setPadding
		(
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f),
			SupportMath.inches(0.125f)
		);

		right_buttons.addView(icon);
	}

	/*
	 * Camera
	 */

	public void initializeCamera()
	{
		// Any failure leaves camcorder_profile null, which the preview sizing checks for.
		try
		{
			// Camera.open with no argument opens the first back-facing camera.
			camera = Camera.open();
			camera.setPreviewDisplay(surface_holder);

			// The preview size matches the 480p recording profile, so the preview and recorded
			// video have the same frame.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

			camera.setParameters(parameters);
			camera.startPreview();
			// Turns the preview for portrait; setOrientationHint(90) in prepareRecording does the
			// same for recorded files.
			camera.setDisplayOrientation(90);

			camcorder_profile = profile;
		}
		catch (Exception exception) { }
	}

	/*
	 * Recording
	 */

	private MediaRecorder media_recorder;

	public void initializeMediaRecorder()
	{
		try
		{
			media_recorder = new MediaRecorder();
		}
		catch (Exception exception) { }
	}

	/**
	 * The setters run in the order MediaRecorder requires: camera, then sources, then the profile,
	 * then the output file. reset clears any settings left from the last clip.
	 */
	public void prepareRecording()
	{
		try
		{
			media_recorder.reset();
			media_recorder.setCamera(camera);
			media_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			media_recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			media_recorder.setProfile(camcorder_profile);

			// Each clip takes the next free number, so earlier clips are kept for compileVideo.
			File target = getNextAvailableVideoSlot();
			media_recorder.setOutputFile(target.getAbsolutePath());

			media_recorder.setOrientationHint(90);
		}
		catch (Exception exception)
		{
			exception.getMessage();
		}
	}

	/**
	 * The photo goes to the next free numbered slot when the picture arrives, not when the call is
	 * made.
	 */
	public void takePhoto(final Runnable runnable)
	{
		try
		{
			// The third callback receives JPEG data. runnable runs even if writing the file fails,
			// and the preview, which stops for the picture, starts again.
			camera.takePicture(null, null, new Camera.PictureCallback()
			{
				@Override
				public void onPictureTaken(byte[] bytes, Camera camera)
				{
					try (FileOutputStream o = new FileOutputStream(getNextAvailablePhotoSlot()))
					{
						o.write(bytes);
					}
					catch (Exception e) { }

					camera.startPreview();

					if (runnable != null)
						runnable.run();
				}
			});
		}
		catch (Exception e) { }
	}

	public void takePhoto()
	{
		takePhoto(null);
	}

	/*
	 * Recording
	 */

	private Timer timer;
	/**
	 * Runs on the Timer thread after every 0.25 s tick while recording, not on the UI thread.
	 */
	private Runnable recording_runnable;

	/**
	 * Seconds. The limit defaults to 30 minutes and counts all clips together, not each one.
	 */
	private double
		recording_length = 0.0d,
		maximum_recording_length = 30.0d * 60.0d;

	private boolean
		recording = false;

	/**
	 * The camera must be unlocked before prepareRecording hands it to the recorder with setCamera.
	 */
	public void startRecording()
	{
		try
		{
			// Once the total reaches the limit, no new clip starts.
			if (recording_length >= maximum_recording_length)
				return;

			camera.unlock();

			prepareRecording();
			media_recorder.prepare();
			media_recorder.start();

			recording = true;

			// The timer is created once and keeps ticking between clips. It only counts while
			// recording is true, so paused time adds nothing.
			if (timer == null)
			{
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						if (recording)
						{
							// Example: 8 ticks at 250 ms add 8*0.25 = 2.0 s.
							recording_length += 0.25f;

							// At the limit the timer stops and the clip ends. The tick action
							// still runs once more, so the caller sees the final length.
							if (recording_length >= maximum_recording_length)
							{
								timer.cancel();
								timer.purge();

								stopRecording();
							}

							if (recording_runnable != null)
								recording_runnable.run();
						}
					}
				}, 0, 250);
			}
		}
		catch (Exception exception)
		{
			exception.getMessage();
		}
	}

	/**
	 * Total seconds over all clips, in 0.25 s steps.
	 */
	public double getRecordingDuration()
	{
		return recording_length;
	}

	/**
	 * Takes effect on the next tick or the next startRecording check.
	 */
	public void setMaxRecordingDuration(double seconds)
	{
		maximum_recording_length = seconds;
	}

	public void setRecordingTickAction(Runnable runnable)
	{
		recording_runnable = runnable;
	}

	/**
	 * recording is cleared first so the timer stops counting. Errors from stop are swallowed, and
	 * runnable runs either way.
	 */
	public void stopRecording(Runnable runnable)
	{
		try
		{
			recording = false;
			media_recorder.stop();
		}
		catch (Exception exception)
		{
			exception.getMessage();
		}

		if (runnable != null)
			runnable.run();
	}

	public void stopRecording()
	{
		stopRecording(null);
	}

	/*
	 * Files
	 */

	public File getPhotosDirectory()
	{
		// Under the app-specific external folder returned by getExternalFilesDir(null).
		return new File(context.getExternalFilesDir(null), "photos");
	}

	public File getVideosDirectory()
	{
		return new File(context.getExternalFilesDir(null), "videos");
	}

	/**
	 * mkdir makes only the last folder, so the external files folder itself must already exist.
	 */
	public void prepareCameraCache()
	{
		try
		{
			File photos_root = getPhotosDirectory();
			File videos_root = getVideosDirectory();

			if (!photos_root.exists())
				photos_root.mkdir();
			if (!videos_root.exists())
				videos_root.mkdir();
		}
		catch (Exception exception) { }
	}

	/**
	 * Deletes all photos, clips and out.mp4. It blocks the calling thread for one second before
	 * making the empty folders again.
	 */
	public void clearCameraCache()
	{
		try
		{
			File photos_root = getPhotosDirectory();
			File videos_root = getVideosDirectory();

			if (photos_root.exists())
				SupportFiles.delete(photos_root);
			if (videos_root.exists())
				SupportFiles.delete(videos_root);

			Thread.sleep(1000);

			photos_root.mkdir();
			videos_root.mkdir();
		}
		catch (Exception exception) { }
	}

	/**
	 * Scans from 0 and returns the first missing number. For example, with 0.jpg and 2.jpg present
	 * it returns 1.jpg.
	 */
	public File getNextAvailablePhotoSlot()
	{
		for (int i = 0;; i ++)
		{
			File slot = new File(getPhotosDirectory(), i + ".jpg");

			if (!slot.exists())
				return slot;
		}
	}

	/**
	 * Stops at the first missing number. With 0.jpg and 2.jpg present, only 0.jpg is listed.
	 */
	public ArrayList<File> getAvailablePhotoSlots()
	{
		ArrayList<File> filled_slots = new ArrayList<File>();

		for (int i = 0;; i ++)
		{
			File slot = new File(getPhotosDirectory(), i + ".jpg");

			if (!slot.exists())
				break;

			filled_slots.add(slot);
		}

		return filled_slots;
	}

	/**
	 * Null when 0.jpg does not exist; otherwise the highest slot before the first gap.
	 */
	public File getLastPhotoTaken()
	{
		ArrayList<File> slots = getAvailablePhotoSlots();

		return slots.size() > 0
				? slots.get(slots.size() - 1)
				: null;
	}

	/**
	 * Same first-gap rule as photos; out.mp4 has no number, so it never counts as a slot.
	 */
	public File getNextAvailableVideoSlot()
	{
		for (int i = 0;; i ++)
		{
			File slot = new File(getVideosDirectory(), i + ".mp4");

			if (!slot.exists())
				return slot;
		}
	}

	/**
	 * The clips returned in numbered order, which is the order compileVideo joins them in.
	 */
	public ArrayList<File> getAvailableVideoSlots()
	{
		ArrayList<File> filled_slots = new ArrayList<File>();

		for (int i = 0;; i ++)
		{
			File slot = new File(getVideosDirectory(), i + ".mp4");

			if (!slot.exists())
				break;

			filled_slots.add(slot);
		}

		return filled_slots;
	}

	/**
	 * Null when 0.mp4 does not exist.
	 */
	public File getLastVideoTaken()
	{
		ArrayList<File> slots = getAvailableVideoSlots();

		return slots.size() > 0
				? slots.get(slots.size() - 1)
				: null;
	}

	/*
	 * Compiling
	 */

	public void compileVideo(final Runnable runnable)
	{
		// Joining runs on a background thread. runnable runs on the UI thread in onPostExecute,
		// even if joining fails.
		new AsyncTask<Void, Void, Void>()
		{
			Movie movie = new Movie();

			ArrayList<Track>
				audio_tracks = new ArrayList<Track>(),
				video_tracks = new ArrayList<Track>();

			@Override
			public Void doInBackground(Void... voids)
			{
				// A clip that can't be parsed is skipped, and the other clips are still joined.
				for (File f : getAvailableVideoSlots())
				{
					try
					{
						for (Track t : MovieCreator.build(f.getAbsolutePath()).getTracks())
						{
							// Tracks are sorted by handler type, so all sound tracks join into one
							// track and all video tracks into another.
							if (t.getHandler().equals("soun"))
								audio_tracks.add(t);
							if (t.getHandler().equals("vide"))
								video_tracks.add(t);
						}
					}
					catch (Exception exception) { }
				}

				try
				{
					File output_file = new File(getVideosDirectory(), "out.mp4");

					// AppendTrack plays its tracks one after another, so clip 0 comes first, then
					// clip 1, and so on.
					movie.addTrack(new AppendTrack(audio_tracks.toArray(new Track[audio_tracks.size()])));
					movie.addTrack(new AppendTrack(video_tracks.toArray(new Track[video_tracks.size()])));

					Container mp4 = new DefaultMp4Builder().build(movie);

					// Writes over any earlier out.mp4; a failure anywhere in building or writing
					// is swallowed.
					try (FileChannel fc = new FileOutputStream(output_file).getChannel())
					{
						mp4.writeContainer(fc);
					}
				}
				catch (Exception e) { }

				return null;
			}

			@Override
			public void onPostExecute(Void unused)
			{
				if (runnable != null)
					runnable.run();
			}
		}.execute();
	}

	/**
	 * The fixed path that compileVideo writes; the file may not exist yet.
	 */
	public File getCompiledVideo()
	{
		return new File(getVideosDirectory(), "out.mp4");
	}

	public Bitmap getCompiledVideoThumbnail()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(getCompiledVideo().getAbsolutePath());

		// The frame at time 0 µs, which is the first frame of the joined video.
		Bitmap frame = retriever.getFrameAtTime(0);
		try { retriever.release(); } catch (Exception e) { }
		return frame;
	}

	public double getCompiledVideoLength()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(getCompiledVideo().getAbsolutePath());

		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try { retriever.release(); } catch (Exception e) { }
		// The duration metadata is in milliseconds, and long division drops the remainder, so
		// 12750 ms gives 12.0.
		return Long.parseLong(duration) / 1000;
	}
}
