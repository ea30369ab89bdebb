// Stand-in for Google Play services' maps (not served; needs Google's app). It draws no tiles: its
// view is a plain panel that names where the camera looks and the markers shown. With my-location
// on it passes each GPS fix of the device's LocationManager to the listener, and a tap on the
// panel counts as a tap on the info window of the marker shown last.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap
{
	public interface OnMyLocationChangeListener
	{
		void onMyLocationChange(Location location);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	private final TextView view;
	private final UiSettings ui_settings = new UiSettings();
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private OnMyLocationChangeListener location_listener;
	private OnInfoWindowClickListener info_listener;

	private final LocationListener gps = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location_listener != null)
				location_listener.onMyLocationChange(location);
		}
	};

	GoogleMap(Context context)
	{
		view = new TextView(context);
		view.setBackgroundColor(Color.rgb(200, 225, 200));
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (info_listener != null && !markers.isEmpty())
					info_listener.onInfoWindowClick(markers.get(markers.size() - 1));
			}
		});
	}

	View getView()
	{
		return view;
	}

	private void show()
	{
		String text = camera == null ? "Map" : "Map at " + camera.target.latitude + ", " + camera.target.longitude;

		for (Marker marker : markers)
			text += "\n\u25CF " + marker.getPosition().latitude + ", " + marker.getPosition().longitude + (marker.getTitle() == null ? "" : " " + marker.getTitle());

		view.setText(text);
	}

	public UiSettings getUiSettings()
	{
		return ui_settings;
	}

	@SuppressLint("MissingPermission")
	public void setMyLocationEnabled(boolean enabled)
	{
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(gps);

		if (enabled)
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gps, Looper.getMainLooper());
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
		location_listener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		info_listener = listener;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update;
		show();
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		show();
		return marker;
	}

	public void clear()
	{
		markers.clear();
		show();
	}
}
