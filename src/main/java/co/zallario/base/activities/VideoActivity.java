/*
 * Builds a full-screen recording screen from a SupportCameraView and hands the rendered clip to
 * ImageCapture. onCreate wires a Close action, a Complete action, a press-and-hold center action
 * that starts and stops recording, and a per-tick title update. Complete does nothing but warn
 * until a video slot exists. Otherwise it shows a progress dialog while the clip compiles. The
 * compile callback then sets the shared ImageCapture flag and thumbnail, makes that thumbnail open
 * VideoPreviewActivity, and closes this screen.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import co.zallario.base.R;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.models.ImageCapture;

import com.dramerex.support.views.SupportCameraView;

import java.text.DecimalFormat;

public class VideoActivity extends Activity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Main.getInstance().resetLoading();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Window features must be requested before any content is set, so these calls have to stay
		// ahead of setContentView at the end.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final SupportCameraView camera = new SupportCameraView(this);
		camera.clearCameraCache();

		camera.getToolbar().setTitle("Record");
		
		camera.addAction("Close", R.drawable.ic_cancel, new Runnable()
		{
			@Override public void run()
			{
				finish();
			}
		});
		
		camera.addAction("Complete", R.drawable.ic_check, new Runnable()
		{
			@Override public void run()
			{
				 // With zero recorded slots there is nothing to compile, so the user gets a toast
				 // and the screen stays open.
				 if (camera.getAvailableVideoSlots().size() < 1)
				{
					Toast.makeText(VideoActivity.this, "Capture a video first", Toast.LENGTH_SHORT).show();
				}
				else
				{
					final ProgressDialog d = new ProgressDialog(VideoActivity.this);
					d.setTitle("Rendering Video");
					d.setIndeterminate(true);
					d.show();
					
					camera.compileVideo(new Runnable()
					{
						public void run()
						{
							d.dismiss();

							// HAS_VIDEO and the thumbnail are static on ImageCapture, so they
							// outlive this activity after finish below.
							ImageCapture.HAS_VIDEO = true;
							ImageCapture.useBitmap(camera.getCompiledVideoThumbnail());
								
							ImageCapture.THUMBNAIL_IMAGE_VIEW.setOnClickListener(new View.OnClickListener()
							{
								@Override public void onClick(View h)
								{
									// The intent carries no extras, which sends
									// VideoPreviewActivity down its branch that plays the compiled
									// video file.
									Intent intent = new Intent(Main.getInstance(), VideoPreviewActivity.class);										
									Main.getInstance().startActivity(intent);
								}
							});
									
							finish();
						}
					});
				}
			}
		});
		
		camera.setCenterAction(R.drawable.ic_photo_camera_white_48pt_2x, 0xFFF44336, 0xFF4CAF50, 
			new Runnable() { @Override public void run() { camera.startRecording(); } }, 
			new Runnable() { @Override public void run() { camera.stopRecording(); } } );
		
		camera.setCenterActionHint("Tap and hold to record");
		camera.setRecordingTickAction(new Runnable()
		{
			@Override public void run()
			{
				// The tick callback hops to the UI thread so the toolbar title is only ever
				// changed there.
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						try
						{
							// The "00" pattern pads to two digits, so 7 seconds against a maximum
							// of 30 shows "07 of 30 seconds"; any exception is swallowed and the
							// title keeps its last text.
							DecimalFormat f = new DecimalFormat("00");
							String current = f.format(camera.getRecordingDuration());
							String total = f.format(ZallaRio.getInt("video.maxduration"));
							
							camera.getToolbar().setTitle(current + " of " + total + " seconds");
						}
						catch (Exception e) {}
					}
				});
			}
		});
		
		
		// This is the same config key the title shows as the total, so the enforced limit and the
		// displayed maximum agree.
		camera.setMaxRecordingDuration(ZallaRio.getInt("video.maxduration"));

		setContentView(camera);
	}
}
