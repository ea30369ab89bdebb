/*
 * Plays a video full screen under a translucent action bar that offers Replay and Close, plus
 * Trash for the freshly recorded clip. Without intent extras the source is the compiled file of a
 * SupportCameraView, which is what VideoActivity's thumbnail click opens. With a "video_address"
 * extra, that string is the URI. The extras field set in onCreate also decides in
 * onPrepareOptionsMenu whether Trash appears. Trash resets ImageCapture state and clears the
 * camera cache before closing.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import co.zallario.base.R;
import co.zallario.base.models.ImageCapture;

import com.dramerex.support.views.SupportCameraView;

public class VideoPreviewActivity extends Activity
{
	Bundle extras;
	
	@Override public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		extras = getIntent().getExtras();

		// These window features are requested before setContentView, which they must precede.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getActionBar().setTitle("Preview");
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setBackgroundDrawable(new ColorDrawable(0xBB000000));


		String uri = "";
		
		if (extras == null)
		{
			SupportCameraView camera = new SupportCameraView(this, null);
			uri = "file://" + camera.getCompiledVideo().getAbsolutePath();
		}
		else if (extras.containsKey("video_address"))
		{
			uri = extras.getString("video_address");
		}
		
		this.view = new VideoView(this);
		this.view.setVideoURI(Uri.parse(uri));
		this.view.start();

		setContentView(this.view);
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is prepared again before each display, so clearing first keeps the items from
		// piling up.
		menu.clear();
		
		MenuItem item_replay = menu.add(Menu.NONE, 2, Menu.NONE, "Replay");
		item_replay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item_replay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// Pausing, seeking to 0 and starting restarts from the beginning whether the clip
				// is playing or has ended.
				if (view.isPlaying())
				{
					view.pause();
				}
				view.seekTo(0);
				view.start();
				return true;
			}
		});
		item_replay.setIcon(R.drawable.ic_replay);
		item_replay.setVisible(true);
		
		// Only the locally compiled clip (no extras) can be trashed; a clip opened by address gets
		// just Replay and Close.
		if (extras == null)
		{
			MenuItem item_trash = menu.add(Menu.NONE, 2, Menu.NONE, "Trash");
			item_trash.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item_trash.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// This undoes what VideoActivity's compile callback set, the video flag and
					// the thumbnail bitmap, before the cached recording is cleared.
					ImageCapture.HAS_VIDEO = false;
					ImageCapture.recycleBitmaps();
					
					SupportCameraView camera_view = new SupportCameraView(getBaseContext(), null);
					camera_view.clearCameraCache();

					finish();
					return true;
				}
			});
			item_trash.setIcon(R.drawable.ic_delete);
			item_trash.setVisible(true);
		}
		
		MenuItem item_close = menu.add(Menu.NONE, 2, Menu.NONE, "Close");
		item_close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item_close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{								
				finish();
				return true;
			}
		});
		item_close.setIcon(R.drawable.ic_check);
		item_close.setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * This is assigned in onCreate, so the menu listeners depend on onCreate having run first.
	 */
	VideoView view;
}
