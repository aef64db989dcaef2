// Stand-in for the map view library's Overlay: something MapView draws over its background and offers
// single taps to.
package com.quavavel.mapsdk.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.quavavel.mapsdk.views.MapView;

public abstract class Overlay {

	public Overlay() {
	}

	/**
	 * Draws in map pixels (Projection.toMapPixels) on the MapView's canvas. MapView draws each overlay
	 * once a frame, with shadow false.
	 */
	protected abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** Called by MapView, which cannot reach the protected draw. */
	public final void drawOverlay(Canvas canvas, MapView mapView) {
		draw(canvas, mapView, false);
	}

	/**
	 * A confirmed single tap, event coordinates in view (screen) pixels. Returning true stops MapView
	 * from offering the tap to the overlays below.
	 */
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		return false;
	}
}
