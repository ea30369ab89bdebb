/*
 * Main is the tabbed home screen reached after sign-in. onCreate publishes this activity and a new
 * Receiver as static instances and resets or seeds several preferences. It then re-authenticates
 * the stored session token in the background. On success, the session and feature preferences are
 * refreshed and the location permission is checked. Setup continues only through continueSetup:
 * either directly, or from onRequestPermissionsResult once the permission is granted. That step
 * registers for push messages, builds the tabs and dismisses the loading dialog. If token
 * authentication fails, Receiver.Unregister(false) sends the user back to LoginActivity. onDestroy
 * clears the static item lists held by the model classes.
 */
package co.zallario.base.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;

import co.zallario.base.R;
import co.zallario.base.custom.CustomViewPager;
import co.zallario.base.custom.TabsAdapter;
import co.zallario.base.dialogs.LoadingDialog;
import co.zallario.base.fragments.CheckinFragment;
import co.zallario.base.fragments.ConversationsFragment;
import co.zallario.base.fragments.LeaderboardFragment;
import co.zallario.base.fragments.RecentFragment;
import co.zallario.base.fragments.ReviewsFragment;
import co.zallario.base.fragments.SettingsFragment;
import co.zallario.base.main.Net;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;
import co.zallario.base.models.ImageCapture;
import co.zallario.base.models.LeaderboardHolder;
import co.zallario.base.models.RecentActivity;
import co.zallario.base.models.ReviewRequest;
import co.zallario.base.views.CheckinTileView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Main extends FragmentActivity
{
	public static final int PERMISSION_LOCATION = 0;
	public static final int PERMISSION_MEDIA = 1;
	public static final int PERMISSION_AUDIO = 2;

	public LoadingDialog loading_dialog;

	// Singleton
	private static Main self;
	/**
	 * Returns the last Main passed to createInstance. It is null until an instance's onCreate has
	 * run.
	 */
	public static Main getInstance()
	{
		return self;
	}
	public static void createInstance(Main m)
	{
		self = m;
	}

	private CustomViewPager view_pager;
	private TabsAdapter tabs_adapter;

	private Bundle saved_state;

	String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION
	};


	/**
	 * Schedules a relaunch of the same intent 500 ms from now through AlarmManager and then ends
	 * the process. The new activity therefore starts in a fresh process. FLAG_IMMUTABLE is given
	 * because newer Android versions require a mutability flag on a PendingIntent.
	 */
	public void restart() {
		Intent i = getIntent();
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
		System.exit(0);
	}

	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);

		createInstance(this);
		// The Receiver is built with this activity as its context. Later, Unregister checks for an
		// Activity context and uses it to open LoginActivity.
		Receiver.createInstance(this);

		ZallaRio.setPreference("checkin.message", "");
		ZallaRio.setBoolean("gps.ready", false);

		ZallaRio.getBoolean("notification.visible", true);
		ZallaRio.getBoolean("notification.sound", true);
		ZallaRio.getBoolean("notification.vibrate", true);

		ZallaRio.getBoolean("keep.photos", false);
		ZallaRio.getBoolean("keep.videos", false);

		ZallaRio.getBoolean("video.canrecord", true);
		// This is the local default until a successful token response overwrites it with
		// VideoMaxCaptureDuration.
		ZallaRio.setInt("video.maxduration", 15);


		saved_state = savedInstanceState;

		loading_dialog = new LoadingDialog(this);

		new AsyncTask<String, String, String>()
		{
			public void onPreExecute()
			{
				loading_dialog.show("Authenticating", "Please wait");
			}

			protected String doInBackground(String... p)
			{
				String url = "https://api.service.example/app/authenticatetoken";

				String[][] post = {
						{"token", ZallaRio.getPreference("session.token")}
				};

				return Net.wrappedHttpPost(url, post);
			}

			public void onPostExecute(String result)
			{
				// Dismissed here and again at the end of continueSetup, because setup can continue
				// later from the permission callback.
				loading_dialog.dismiss();
				try
				{
					Log.i("nearby_now", "Token authentication response received");
					// A result that is not JSON, or a missing Token, StorefrontName,
					// AWSCognitoCredentialsProvider, VideoCheckins or VideoMaxCaptureDuration,
					// throws and lands in the catch below.
					JSONObject object = new JSONObject(result);
					ZallaRio.setPreference("session.token", object.getString("Token"));
					ZallaRio.setPreference("session.name", object.getString("StorefrontName"));

					ZallaRio.setPreference("aws.credentials", object.getString("AWSCognitoCredentialsProvider"));

					ZallaRio.setBoolean("video.canrecord", object.getBoolean("VideoCheckins"));
					ZallaRio.setInt("video.maxduration", object.getInt("VideoMaxCaptureDuration"));

					// There are three cases: key absent leaves the stored flag unchanged, key
					// present but null stores false, and any other value is stored as given.
					if (object.has("SupressReviews")) {

						if (!object.isNull("SupressReviews")) {

							ZallaRio.setBoolean("feature.supress_reviews",
									object.getBoolean("SupressReviews"));

						} else {

							ZallaRio.setBoolean("feature.supress_reviews",
									false);
						}
					}

					requestPermissions();
				}
				catch (Exception e)
				{
					// With call false, Unregister makes no server call and keeps the notification
					// token. Because its context is this activity, it clears the session and
					// password and opens LoginActivity.
					Receiver.getInstance().Unregister(false);
				}
			}

		}.execute();

	}

	/**
	 * Returns false as soon as one permission is not granted. It returns true when every
	 * permission is granted, when the array is empty, and when context or permissions is null.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public void requestPermissions()
	{
		boolean allowed = true;

		// If the permission is missing, the request is sent and continueSetup waits for
		// onRequestPermissionsResult instead of running now.
		if (!hasPermissions(this, PERMISSIONS)) {

			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_LOCATION);

			allowed = false;
		}

		if(allowed){

			continueSetup();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_LOCATION:
				// Only grantResults[0] is checked, which matches the single entry in PERMISSIONS.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					continueSetup();
				}
				else
				{
					// The dialog cannot be dismissed any other way, and its button asks again, so
					// setup can only go on once location is granted.
					new AlertDialog.Builder(Main.this)
							.setTitle("Location Required")
							.setMessage("You are required to accept the location permission for the app to function")
							.setCancelable(false)
							.setPositiveButton("ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
									requestPermissions();
								}
							})
							.show();
				}

			break;

			case PERMISSION_MEDIA:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					disableCameraButton(false);
				}
				else
				{
					disableCameraButton(true);
				}

			break;
		}
	}

	public void disableCameraButton(boolean dis){
		// Looks up the ImageView with view id 555 in this activity's current hierarchy. Passing
		// true dims it to half opacity and stops its clicks; passing false restores it.
		ImageView ib = findViewById(555);
		if(dis){
			ib.setAlpha(0.5f);
			ib.setEnabled(false);
			ib.setClickable(false);
		}else{
			ib.setAlpha(1.0f);
			ib.setEnabled(true);
			ib.setClickable(true);
		}
	}

	public void continueSetup()
	{
		// Relies on the Receiver instance created in onCreate.
		Receiver.getInstance().Register();

		ActionBar actionbar = getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		view_pager = new CustomViewPager(this);
		view_pager.setSwipingEnabled(false);
		view_pager.setId(1000);
		tabs_adapter = new TabsAdapter(this, view_pager);
		tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_access_time_white_48pt_2x, 0.2f)), RecentFragment.class, saved_state);
		if (!ZallaRio.getBoolean("feature.supress_reviews"))
			tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_star_white_48pt_2x, 0.2f)), ReviewsFragment.class, saved_state);
		tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_location_on_white_48pt_2x, 0.2f)), CheckinFragment.class, saved_state);
		tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_chat, 0.2f)), ConversationsFragment.class, saved_state);
		if (!ZallaRio.getBoolean("feature.supress_reviews"))
			tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_sort_white_48pt_2x, 0.2f)), LeaderboardFragment.class, saved_state);
		tabs_adapter.addTab(actionbar.newTab().setIcon(Utils.drawable(R.drawable.ic_settings_white_48pt_2x, 0.2f)), SettingsFragment.class, saved_state);

		// Tab indices depend on the flag. When reviews are suppressed, the tabs are Recent 0,
		// Checkin 1, Conversations 2, Settings 3. Otherwise they are Recent 0, Reviews 1, Checkin
		// 2, Conversations 3, Leaderboard 4, Settings 5. Either branch therefore opens on the
		// Checkin tab.
		if (ZallaRio.getBoolean("feature.supress_reviews"))
			actionbar.getTabAt(1).select();
		else
			actionbar.getTabAt(2).select();

		setContentView(view_pager);

		// Finished
		loading_dialog.dismiss();
	}




	public void onBackPressed()
	{
		// The activity finishes first, and the Timer ends the process 400 ms later, so the next
		// launch starts in a new process.
		finish();

		// Exit the process shortly after the activity finishes
		new Timer().schedule(new TimerTask(){
			@Override
			public void run()
			{
				System.exit(0);
			}
		}, 400);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Re-publishes this activity before ImageCapture handles the result, so getInstance()
		// returns it during that handling.
		createInstance(this);
		ImageCapture.handleActivityResult(this, requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	public void onDestroy()
	{
		// The model lists are static, so they are cleared and then set to null here. Code that
		// later reads them has to handle null.
		if (LeaderboardHolder.items != null)
			LeaderboardHolder.items.clear();
		if (RecentActivity.items != null)
			RecentActivity.items.clear();
		if (ReviewRequest.items != null)
			ReviewRequest.items.clear();

		LeaderboardHolder.items = null;
		RecentActivity.items = null;
		ReviewRequest.items = null;

		System.gc();
		super.onDestroy();
	}

	public void onRestoreInstanceState(Bundle state)
	{
		// Instance state is deliberately not restored.
	}

	/**
	 * Without the super call, the framework does not store its own view or fragment state either.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		// Instance state is deliberately not saved.
	}

	/**
	 * Clears the loading dialog and hides the progress indicator on the check-in tile together.
	 */
	public void resetLoading()
	{
		loading_dialog.reset();
		loading_dialog.hide();
		CheckinTileView.getTile(this).hideProgress();
	}

	public void resetCheckinForm()
	{
		CheckinTileView.getTile(this).clearMessageAndPhoto();
	}
}
