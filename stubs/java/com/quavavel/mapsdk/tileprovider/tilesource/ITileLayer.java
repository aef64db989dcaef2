// Stand-in for the map view library's tile layer interface.
package com.quavavel.mapsdk.tileprovider.tilesource;

public interface ITileLayer {

	String getName();

	float getMinimumZoomLevel();

	float getMaximumZoomLevel();
}
