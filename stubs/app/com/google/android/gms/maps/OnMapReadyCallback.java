// Stand-in for Google Play services' maps (not served; needs Google's app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap map);
}
