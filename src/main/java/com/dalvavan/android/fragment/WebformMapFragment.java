package com.dalvavan.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.util.Strings;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The "Webform Map" picker of a webform's map field (GmapFormElement). It opens on the point in its
 * bundle, with a marker when the field already has a value; a tap on the map returns the tapped
 * point as "lat,lon" and closes the screen.
 */
public class WebformMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

	/**
	 * Bundle keys the opening screen fills in. Coordinates arrive as strings.
	 */
	private static final String LATITUDE_KEY = "latitudebundlekey";
	private static final String LONGITUDE_KEY = "longitudebundlekey";
	private static final String SHOULD_SHOW_MARKER_KEY = "shouldshowmarkerbundlekey";
	/**
	 * Name of the result extra. The caller reads the "lat,lon" value under this same key.
	 */
	private static final String FORM_ELEMENT_MAP_KEY = "formelementmapkey";

	private MapView mapView;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_maps, container, false);
		mapView = (MapView) v.findViewById(R.id.map_view);
		// As in GoogleMapsFragment, the MapView's lifecycle calls are forwarded by hand.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		// Loading dialogs are closed once the map screen is shown.
		mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS, null);
		return v;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnMapClickListener(this);

		// Both coordinates are needed. Otherwise the camera stays where the map opened.
		if (bundle != null && Strings.isNotEmpty(bundle.getString(LATITUDE_KEY)) && Strings.isNotEmpty(bundle.getString(LONGITUDE_KEY))) {
			try {
				LatLng start = new LatLng(Double.parseDouble(bundle.getString(LATITUDE_KEY)), Double.parseDouble(bundle.getString(LONGITUDE_KEY)));
				if (bundle.getBoolean(SHOULD_SHOW_MARKER_KEY, false)) {
					map.addMarker(new MarkerOptions().position(start));
				}
				// Zoom 14 around the starting point.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
			} catch (NumberFormatException nfe) {
				// The map opens where it is without a starting point.
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		map.addMarker(new MarkerOptions().position(point));
		Activity activity = getActivity();
		if (activity != null) {
			// Written with Double's toString, e.g. "52.37,4.89". Values under 0.001 in size come
			// out in exponent form, e.g. "1.0E-4".
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra(FORM_ELEMENT_MAP_KEY, point.latitude + "," + point.longitude));
			activity.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
