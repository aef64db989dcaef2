// Stand-in for the map view library's web tile layer. It keeps its name, URL template ({z}, {x}, {y})
// and zoom range; the stand-in MapView fetches no tiles.
package com.quavavel.mapsdk.tileprovider.tilesource;

public class WebSourceTileLayer implements ITileLayer {

	private final String id;
	private final String url;
	private String name;
	private String attribution;
	private float minZoom = 0;
	private float maxZoom = 22;

	public WebSourceTileLayer(String id, String url) {
		this.id = id;
		this.url = url;
	}

	public WebSourceTileLayer setName(String name) {
		this.name = name;
		return this;
	}

	public WebSourceTileLayer setAttribution(String attribution) {
		this.attribution = attribution;
		return this;
	}

	public WebSourceTileLayer setMinimumZoomLevel(float minZoom) {
		this.minZoom = minZoom;
		return this;
	}

	public WebSourceTileLayer setMaximumZoomLevel(float maxZoom) {
		this.maxZoom = maxZoom;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public float getMinimumZoomLevel() {
		return minZoom;
	}

	@Override
	public float getMaximumZoomLevel() {
		return maxZoom;
	}
}
