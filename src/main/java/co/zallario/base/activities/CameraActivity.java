/*
 * Shows a full-screen camera view with a close action and a center shutter action. After a photo
 * is taken, the file is decoded and becomes the shared image capture with the video flag cleared,
 * and the activity finishes. Everything is built in onCreate, and the window features are
 * requested before the content view is set.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import co.zallario.base.R;
import co.zallario.base.models.ImageCapture;

import com.dramerex.support.views.SupportCameraView;

/**
 * Takes one photo with the rear camera. The photo becomes the check-in's image and this screen
 * closes.
 */
public class CameraActivity extends Activity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Main.getInstance().resetLoading();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// requestFeature must run before setContentView at the end of onCreate, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final SupportCameraView camera = new SupportCameraView(this);
		camera.clearCameraCache();

		camera.getToolbar().setTitle("Photo");

		camera.addAction("Close", R.drawable.ic_cancel, new Runnable()
		{
			@Override public void run()
			{
				finish();
			}
		});

		camera.setCenterAction(R.drawable.ic_photo_camera_white_48pt_2x, 0xFFF44336, 0xFF4CAF50,
			new Runnable() { @Override public void run()
			{
				camera.takePhoto(new Runnable()
				{
					@Override public void run()
					{
						// This runs only after takePhoto calls back. The flag is cleared before
						// the bitmap is stored, so the capture counts as a still photo. If the
						// file cannot be decoded, decodeFile returns null, and that null reaches
						// useBitmap.
						ImageCapture.HAS_VIDEO = false;
						ImageCapture.useBitmap(BitmapFactory.decodeFile(camera.getLastPhotoTaken().getAbsolutePath()));
						finish();
					}
				});
			} }, null);

		camera.setCenterActionHint("Tap to take a photo");

		setContentView(camera);
	}
}
