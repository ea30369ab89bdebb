/*
 * Shows where a single check-in happened, taken from the static RecentActivity.item, on a Google
 * Maps map that can't be moved, with a Send Survey bar along the bottom. onCreate builds the
 * layout and places a MapFragment in it. The map arrives later through the ready callback, which
 * stores it and calls continueWork to set the title, the subtitle and the marker. Tapping the
 * marker's info window hands its coordinates to any app that handles geo URIs.
 */
package co.zallario.base.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zallario.base.R;
import co.zallario.base.dialogs.LoadingDialog;
import co.zallario.base.dialogs.SendSurveyDialog;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;
import co.zallario.base.models.RecentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class CheckinDetailActivity extends Activity
{
	private MapFragment		map_fragment;
	/**
	 * Null until the map-ready callback delivers it; continueWork only touches the map when it is
	 * set.
	 */
	private GoogleMap		google_map;
    private RelativeLayout 	relative_layout;
    public	LoadingDialog	loading_dialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (RecentActivity.item == null)
		{
			finish();
		}
		
		loading_dialog = new LoadingDialog(this);
		
		// The map is requested here, but the fragment is only attached by the transaction in
		// createView, and the callback delivers the map after that.
		map_fragment = new MapFragment();
		map_fragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				google_map = googleMap;
				CheckinDetailActivity.this.continueWork();
			}
		});
		
		createView();
		setContentView(relative_layout);
	}
	
	public GoogleMap getMap()
	{
		return google_map;
	}
	
	/**
	 * Runs from the map callback and checks the item again first. The subtitle gives the distance
	 * in miles, or "Current location" below 0.01, so 0.004 miles shows the latter. Every gesture
	 * and on-map button is switched off so the map acts as a still picture, centred on the
	 * check-in at zoom 12.
	 */
	public void continueWork()
	{
		if (RecentActivity.item == null)
		{
			finish();
			return;
		}
		
		getActionBar().setTitle(RecentActivity.item.TimestampFriendly);
    	getActionBar().setSubtitle(RecentActivity.item.Distance + " miles away");
    	
    	if (RecentActivity.item.Distance < 0.01)
    	{
    		getActionBar().setSubtitle("Current location");
    	}
    	
		if (google_map != null)
		{
			google_map = getMap();
			
			google_map.getUiSettings().setCompassEnabled(false);
			google_map.getUiSettings().setRotateGesturesEnabled(false);
			google_map.getUiSettings().setZoomControlsEnabled(false);
			google_map.getUiSettings().setZoomGesturesEnabled(false);
			google_map.getUiSettings().setTiltGesturesEnabled(false);
			google_map.getUiSettings().setMyLocationButtonEnabled(false);
			google_map.getUiSettings().setScrollGesturesEnabled(false);
		}
		
    	if (google_map != null)
    	{	
			// Clearing first means a repeat call leaves one marker instead of adding a second.
			google_map.clear();
			
			LatLng pos = new LatLng(RecentActivity.item.Lat, RecentActivity.item.Long);
			BitmapDescriptor marker_icon = Utils.bitmapDescriptor(ZallaRio.getDrawableResource("ic_launcher_imarket"), 0.25f);
			MarkerOptions marker_options = new MarkerOptions()
				.position(pos)
				.title(RecentActivity.item.TimestampFriendly)
				.snippet("Tap to Navigate Here")
				.icon(marker_icon);
			
			google_map.addMarker(marker_options);
			google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 12));
			google_map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(Marker marker)
				{
					// Builds a geo URI with centre 0,0 and the marker's coordinates as the search
					// query, for example geo:0,0?q=40.1,-75.2, so a maps app looks up that exact
					// point.
					String coords = marker.getPosition().latitude + "," + marker.getPosition().longitude;
					String querystr = "geo:0,0?q=" + coords;
					
					Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse(querystr));
					startActivity(directions);
				}
			});
    	}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Stacks a full-size map container and, unless the feature.supress_reviews flag is set, a
	 * translucent bar pinned to the bottom that holds the Send Survey button. The bar is added
	 * after the map, so it draws on top.
	 */
	public void createView()
	{
		LinearLayout map_layout = new LinearLayout(this);
		map_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The container needs an id so the fragment transaction below can place the map fragment
		// in it.
		map_layout.setId(1024);
		
		relative_layout = new RelativeLayout(this);
		LinearLayout action_bar = new LinearLayout(this)
		{{
			setBackgroundColor(0x88ffffff);
			setOrientation(VERTICAL);
			// The anonymous subclass only exists to call addRule inline and return itself, pinning
			// the bar to the parent's bottom.
			setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			{
				public RelativeLayout.LayoutParams setup()
				{
					addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					return this;
				}
			}.setup());
			setPadding(Utils.inches(0.0750f), Utils.inches(0.1750f), Utils.inches(0.0750f), Utils.inches(0.1750f));
		}};
		
		TextView send_button = new TextView(this)
		{{
			setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			setGravity(Gravity.CENTER);
			setText("Send Survey");
			setTextSize(36.0f);
			setTextColor(0xff008000);
			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SendSurveyDialog.create(CheckinDetailActivity.this, RecentActivity.item, false);
				}
			});
		}};
		
		action_bar.addView(send_button);
		
		relative_layout.addView(map_layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (! ZallaRio.getBoolean("feature.supress_reviews"))
		{
			relative_layout.addView(action_bar);
		}
		
		// If the transaction throws, the exception is swallowed and the map area stays empty.
		try
		{
			FragmentTransaction t = getFragmentManager().beginTransaction();
			t.replace(map_layout.getId(), map_fragment);
			t.commit();
		}
		catch (Exception e)
		{
			
		}
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Menu preparation can run many times, so the Close item with id 0x02 is removed before it
    	// is added again, which keeps a single copy. Tapping it acts like the back button, and
    	// returning false leaves the click unconsumed.
    	menu.removeItem(0x02);
    	MenuItem close = menu.add(Menu.NONE, 0x02, 0, "Close");
		
		close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		close.setIcon(R.drawable.ic_close_white_48pt_2x);
		close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				CheckinDetailActivity.this.onBackPressed();
				
				return false;
			}
		});
		
		close.setVisible(true);
		
		return super.onPrepareOptionsMenu(menu);
	}
}
