// Stand-in for the map view library's LatLng (a geographic point, degrees).
package com.quavavel.mapsdk.geometry;

public class LatLng {

	private final double latitude;
	private final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
