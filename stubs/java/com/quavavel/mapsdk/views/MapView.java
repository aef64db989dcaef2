// Stand-in for the map view library's MapView: a plain renderer. It keeps a centre and zoom, pans on
// drag and zooms on double tap or pinch, draws a sea-coloured background (no tiles are fetched) and
// then its overlays, offers confirmed single taps to the overlays (top one first), and lays out the
// views InfoWindow adds at their points.
package com.quavavel.mapsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.overlay.Overlay;
import com.quavavel.mapsdk.tileprovider.MapTileLayerBase;
import com.quavavel.mapsdk.tileprovider.tilesource.ITileLayer;
import com.quavavel.mapsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Called after the centre or zoom changes: at once when set from code, at the end of a gesture. */
	public interface OnMapChangeListener {
		void onMapChanged(MapView mapView);
	}

	private static final int SEA_COLOR = 0xFFAAD3DF;
	private static final double MAX_LAT = 85.05112878;

	private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapTileLayerBase mTileProvider = new MapTileLayerBase(null);
	private final ArrayList<ITileLayer> mAddedLayers = new ArrayList<ITileLayer>();
	private LatLng mCenter = new LatLng(0, 0);
	private float mZoom = 3;
	private float mMinZoom = 0, mMaxZoom = 22;
	private OnMapChangeListener mMapChangeListener;
	private boolean mTouching, mMoved;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(mZoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mScaleDetector.isInProgress()) {
					setCenter(getProjection().fromPixels(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY));
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setZoom(mZoom + 1);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onSingleTapConfirmed(e, MapView.this)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Sets the base layer ShipOverlay reads through getTileProvider(), takes the layer's zoom range and
	 * drops the layers added on top.
	 */
	public void setTileSource(ITileLayer layer) {
		mTileProvider = new MapTileLayerBase(layer);
		mAddedLayers.clear();
		mMinZoom = layer.getMinimumZoomLevel();
		mMaxZoom = layer.getMaximumZoomLevel();
		setZoom(mZoom);
	}

	/** A layer over the base layer; kept only, as no tiles are drawn. */
	public void addTileLayer(ITileLayer layer) {
		mAddedLayers.add(layer);
	}

	public MapTileLayerBase getTileProvider() {
		return mTileProvider;
	}

	public void setMinZoomLevel(float minZoom) {
		mMinZoom = minZoom;
		setZoom(mZoom);
	}

	public void setMaxZoomLevel(float maxZoom) {
		mMaxZoom = maxZoom;
		setZoom(mZoom);
	}

	public void setCenter(LatLng center) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, center.getLatitude()));
		double lng = Math.max(-180, Math.min(180, center.getLongitude()));
		mCenter = new LatLng(lat, lng);
		changed();
	}

	public LatLng getCenter() {
		return mCenter;
	}

	/** Clamped to the zoom range. */
	public void setZoom(float zoom) {
		mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
		changed();
	}

	public float getZoomLevel() {
		return mZoom;
	}

	/** A projection for the current centre, zoom and size. */
	public Projection getProjection() {
		return new Projection(mCenter, mZoom, getWidth(), getHeight());
	}

	/** Drawn first to last; taps are offered last to first. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setOnMapChangeListener(OnMapChangeListener listener) {
		mMapChangeListener = listener;
	}

	private void changed() {
		requestLayout();
		invalidate();
		if (mTouching) {
			mMoved = true;
		} else if (mMapChangeListener != null) {
			mMapChangeListener.onMapChanged(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			if (mMoved) {
				mMoved = false;
				if (mMapChangeListener != null) {
					mMapChangeListener.onMapChanged(this);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(SEA_COLOR);
		for (Overlay overlay : mOverlays) {
			overlay.drawOverlay(canvas, this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0, top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				PointF p = projection.toPixels(lp.point, null);
				left = (int) p.x - w / 2 + lp.offsetX;
				top = (int) p.y - h + lp.offsetY;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/** A child anchored at a point: its bottom centre sits on the point, moved by the offsets (pixels). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final LatLng point;
		public final int offsetX, offsetY;

		public LayoutParams(int width, int height, LatLng point, int offsetX, int offsetY) {
			super(width, height);
			this.point = point;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
}
