// Stand-in for Google Play services' maps (not served; needs Google's app): what a marker shows.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	/** The stand-in draws no marker images, so the anchor changes nothing. */
	public MarkerOptions anchor(float u, float v)
	{
		return this;
	}
}
