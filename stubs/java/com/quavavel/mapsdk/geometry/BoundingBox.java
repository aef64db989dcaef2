// Stand-in for the map view library's BoundingBox (a latitude/longitude rectangle, degrees).
package com.quavavel.mapsdk.geometry;

public class BoundingBox {

	private final double north, east, south, west;

	public BoundingBox(double north, double east, double south, double west) {
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	public double getLatNorth() {
		return north;
	}

	public double getLonEast() {
		return east;
	}

	public double getLatSouth() {
		return south;
	}

	public double getLonWest() {
		return west;
	}

	public boolean contains(LatLng point) {
		if (point == null) {
			return false;
		}
		double lat = point.getLatitude();
		double lng = point.getLongitude();
		return lat <= north && lat >= south && lng >= west && lng <= east;
	}
}
