/*
 * Shows a map with a check-in tile and a GPS quality view on top, and follows the device location
 * to rate its accuracy. When the map is ready, check-ins are disabled and the camera starts on a
 * stored position if there is one. Each fix keeps the most accurate location seen so far, stores
 * its coordinates and accuracy as preferences, enables check-ins and sets the quality label. Once
 * more than five fixes have arrived and the current one is under 20, the live location layer
 * pauses for a time set by the rating. Camera and storage permissions are requested when the view
 * is created, if they are missing.
 */
package co.zallario.base.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import co.zallario.base.R;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;
import co.zallario.base.models.ImageCapture;
import co.zallario.base.views.CheckinTileView;
import co.zallario.base.views.GPSQualityView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class CheckinFragment extends SupportMapFragment implements OnMapReadyCallback
{
	public GoogleMap map;
	public CheckinTileView tile;

	public CheckinFragment()
	{
		// The map is only requested here; all map setup happens in onMapReady once the map
		// arrives.
		getMapAsync(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		RelativeLayout layout = new RelativeLayout(getActivity());
		tile = new CheckinTileView(getActivity());
		// The map fills the layout under the tile and the GPS view.
		layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(tile);
		layout.addView(new GPSQualityView(getActivity()));

		requestCameraPermission();

		return layout;
	}

	/**
	 * last_location is the newest fix and used_location is the most accurate one so far. updates
	 * counts fixes since the last pause, and wait is the pause length in minutes.
	 */
	public Location last_location;
	public Location used_location;
	public boolean loaded;
	public int updates;
	public double wait;

	@Override 
	public void onMapReady(GoogleMap map)
	{
		ImageCapture.LAST_FRAGMENT = this;
		this.map = map;
		this.loaded = false;
		this.updates = 0;
		this.wait = 2.0;

		/* Initial Settings */

		if (this.map != null)
		{
			this.map.getUiSettings().setCompassEnabled(false);
			this.map.getUiSettings().setRotateGesturesEnabled(false);
			this.map.getUiSettings().setZoomControlsEnabled(false);
			this.map.getUiSettings().setTiltGesturesEnabled(false);
			this.map.getUiSettings().setMyLocationButtonEnabled(false);
			this.map.setMyLocationEnabled(true);
			// The camera starts on a fixed wide view, then moves to the stored user.lat and
			// user.lon at zoom 12 when both are non-empty.
			this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.09024, -95.712891), 3.5f));

			if (!ZallaRio.getPreference("user.lat").equalsIgnoreCase("") &&
				!ZallaRio.getPreference("user.lon").equalsIgnoreCase(""))
			{
				float lat = Float.parseFloat(ZallaRio.getPreference("user.lat"));
				float lon = Float.parseFloat(ZallaRio.getPreference("user.lon"));

				this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12.0f));
			}

			this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
			{
				@Override
				public void onMyLocationChange(Location loc)
				{
					map.clear();
					last_location = loc;

					if (used_location == null)
					{
						used_location = last_location;
					}

					else
					{
						// A smaller accuracy value is better, and ties go to the newer fix: 8
						// after 8 is taken, while 12 after 8 is ignored.
						if (last_location.getAccuracy() <= used_location.getAccuracy())
						{
							used_location = last_location;
						}
					}

					final float lat = (float)used_location.getLatitude();
					final float lon = (float)used_location.getLongitude();

					ZallaRio.setPreference("user.lat", "" + lat);
					ZallaRio.setPreference("user.lon", "" + lon);

					try
					{
						if (!loaded)
						{
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12.0f));
							loaded = true;
						}

						tile.enableCheckins();
						ZallaRio.setPreference("gps.accuracy", "" + used_location.getAccuracy());

						// The thresholds rise in order and each later match overwrites the earlier
						// one, so the last one met wins: 25 gives Fair GPS with wait 1.0, and 35
						// gives Poor GPS with wait 0.5.
						if (used_location.getAccuracy() >= 0.0f)
						{
							GPSQualityView.quality.setText("Excellent GPS");
							GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_4, 0.125f));
							wait = 5.0;
						}

						if (used_location.getAccuracy() >= 10.0f)
						{
							GPSQualityView.quality.setText("Good GPS");
							GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_3, 0.125f));
							wait = 3.0;
						}

						if (used_location.getAccuracy() >= 20.0f)
						{
							GPSQualityView.quality.setText("Fair GPS");
							GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_2, 0.125f));
							wait = 1.0;
						}

						if (used_location.getAccuracy() >= 30.0f)
						{
							GPSQualityView.quality.setText("Poor GPS");
							GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_1, 0.125f));
							wait = 0.5;
						}

						updates += 1;
						// done is true at 20 or more, so the pause only follows an Excellent or
						// Good fix.
						boolean done = used_location.getAccuracy() >= 20.0f;

						if (!done && updates > 5)
						{
							// During the pause the live layer is off and a static dot marks the
							// chosen position.
							map.setMyLocationEnabled(false);

							MarkerOptions options = new MarkerOptions();
							options.anchor(0.5f, 0.5f).icon(Utils.bitmapDescriptor(R.drawable.dot_light_blue, 0.25f));
							options.position(new LatLng(lat, lon));

							map.clear();
							map.addMarker(options);
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12.0f));

							// The delay is 60000 × wait milliseconds, so wait 3.0 gives 180000 ms,
							// or three minutes. After it, the count resets and the live layer and
							// the Detecting state return.
							new Handler().postDelayed(new Runnable()
							{
								public void run()
								{
									updates = 0;
									map.setMyLocationEnabled(true);
									map.clear();

									try
									{
										GPSQualityView.quality.setText("Detecting");
										GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_gray, 0.125f));
									}
									catch (Exception e) {}
								}
							}, Math.round(60000.0 * wait));
						}
					}
					catch (Exception e) {}
				}
			});
		}

		if (this.map != null)
		{
			GPSQualityView.quality.setText("Detecting");
			GPSQualityView.icon.setImageDrawable(Utils.drawableWidth(R.drawable.bars_gray, 0.125f));
			tile.disableCheckins();
			map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Returns true when every listed permission is granted, and also when the context or the list
	 * is null. A null context therefore never triggers a request.
	 */
	public static boolean hasPermissions(Context context, String... permissions)
	{
		if (context != null && permissions != null)
		{
			for (String permission: permissions)
			{
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}

		return true;
	}

	public static final int PERMISSION_ALL = 1;
	String[] PERMISSIONS =
	{
		Manifest.permission.CAMERA,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public void requestCameraPermission()
	{
		if (!hasPermissions(getContext(), PERMISSIONS))
		{
	    	ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);
		}
	}
}
