// Stand-in for Google Play services' maps (not served; needs Google's app). The plain map has no
// gestures or controls, so these settings change nothing.
package com.google.android.gms.maps;

public class UiSettings
{
	public void setCompassEnabled(boolean enabled) { }
	public void setRotateGesturesEnabled(boolean enabled) { }
	public void setZoomControlsEnabled(boolean enabled) { }
	public void setZoomGesturesEnabled(boolean enabled) { }
	public void setTiltGesturesEnabled(boolean enabled) { }
	public void setMyLocationButtonEnabled(boolean enabled) { }
	public void setScrollGesturesEnabled(boolean enabled) { }
}
