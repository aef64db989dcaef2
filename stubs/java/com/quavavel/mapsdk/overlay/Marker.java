// Stand-in for the map view library's Marker: a titled point that an InfoWindow can be opened for.
package com.quavavel.mapsdk.overlay;

import com.quavavel.mapsdk.geometry.LatLng;

public class Marker {

	private final String title;
	private final String description;
	private final LatLng point;

	public Marker(String title, String description, LatLng point) {
		this.title = title;
		this.description = description;
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public LatLng getPoint() {
		return point;
	}
}
