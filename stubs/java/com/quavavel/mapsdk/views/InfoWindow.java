// Stand-in for the map view library's InfoWindow: a layout shown on the MapView at a point.
package com.quavavel.mapsdk.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.overlay.Marker;

public class InfoWindow {

	protected View mView;
	private final MapView mMapView;

	public InfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
	}

	/** Touches on the window go here, not to the map below it. */
	public void setOnTouchListener(View.OnTouchListener listener) {
		mView.setOnTouchListener(listener);
	}

	/**
	 * Calls onOpen(marker), then shows the layout with its bottom centre at position moved by the
	 * offsets (pixels). An open window is moved.
	 */
	public void open(Marker marker, LatLng position, int offsetX, int offsetY) {
		close();
		onOpen(marker);
		mView.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, position, offsetX, offsetY));
		mMapView.addView(mView);
	}

	public void close() {
		if (mView.getParent() != null) {
			mMapView.removeView(mView);
		}
	}

	/** Fills the layout for the marker. */
	public void onOpen(Marker marker) {
	}

	public View getView() {
		return mView;
	}
}
