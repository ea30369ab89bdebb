// Stand-in for Google Play services' maps (not served; needs Google's app): a framework fragment
// that shows the plain map and hands it to the callbacks once its view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MapFragment extends Fragment
{
	private final ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map;

	public void getMapAsync(OnMapReadyCallback callback)
	{
		callbacks.add(callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		map = new GoogleMap(getActivity());
		return map.getView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		for (OnMapReadyCallback callback : callbacks)
			callback.onMapReady(map);
	}
}
