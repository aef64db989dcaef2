// Stand-in for the map view library's tile provider: here it only holds the tile layer in use.
package com.quavavel.mapsdk.tileprovider;

import com.quavavel.mapsdk.tileprovider.tilesource.ITileLayer;

public class MapTileLayerBase {

	private final ITileLayer tileSource;

	public MapTileLayerBase(ITileLayer tileSource) {
		this.tileSource = tileSource;
	}

	public ITileLayer getTileSource() {
		return tileSource;
	}
}
