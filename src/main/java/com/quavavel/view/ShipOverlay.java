/*
 * Draws ships from the shared ship cache onto the map and turns single taps into ship selection.
 * In each draw pass the overlay draws the user's location and sets the global projection type from
 * the tile source name. drawShips then projects each visible ship through setPoint, draws its
 * icon, and refills mTopShips and mSatelliteShips. drawSatelliteLabels and drawTopLabels read
 * those lists later in the same pass, so drawShips must run before them. Each label pass first
 * clears LabelManager and then lays labels out through it. A tap picks the nearest eligible ship
 * within TOUCH_DIST pixels and either selects it in the cache or cancels the selection.
 */
package com.quavavel.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.quavavel.android.R;
import com.quavavel.consts.Consts;
import com.quavavel.mapsdk.geometry.BoundingBox;
import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.overlay.Overlay;
import com.quavavel.mapsdk.views.MapView;
import com.quavavel.mapsdk.views.util.Projection;
import com.quavavel.model.Ship;
import com.quavavel.storage.Cache;
import com.quavavel.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 绘制船标
 */
public class ShipOverlay extends Overlay {
	
	
	private static String TAG = ShipOverlay.class.getSimpleName();
	private static boolean DEBUG = false;
	/**
	 * Black 2 px anti-aliased stroke. It is used for the speed and rate-of-turn lines and for
	 * every leader line from a label back to its ship.
	 */
	Paint paintLine;
	private Bitmap bitmapMyLocation;
	/**
	 * Stays null until setMyLocation receives a non-null value; drawMyLocation draws nothing while
	 * it is null.
	 */
	private LatLng latLngMyLocation;
	private Bitmap bitmapSatellite;// 卫星船标
	private Bitmap bitmapDPlus;// d+船标

	private final int labelTextSize = 10;
	/**
	 * All three are pixel values converted from sp. labelPxSize is the text size and also the side
	 * length of the square D+ and satellite icons drawn inside a label.
	 */
	private int topOffset, leftOffset, labelPxSize;// 卫星或者D+船标距离左边的位置偏移，文字到顶边距离。
	/**
	 * paintBg is a translucent black fill drawn behind label text; paintText draws white fake-bold
	 * text.
	 */
	Paint paintBg, paintText;
	/**
	 * Read only in draw. At zoom 14 and above it gates the base labels; below 14 it decides
	 * whether satellite labels may show names.
	 */
	public boolean isShowShipName;
	/**
	 * When this is false, draw returns at once. onSingleTapConfirmed does not read it, so ships
	 * can still be tapped while hidden.
	 */
	private boolean isShowShip = true;
	private MapView mMapView;
	/**
	 * Rebuilt by every drawShips call. It holds the valid, visible ships whose isShowTop is set,
	 * and drawTopLabels reads it later in the same pass.
	 */
	private ArrayList<Ship> mTopShips = new ArrayList<Ship>();
	/**
	 * Rebuilt by every drawShips call. Only non-top ships reach it, and only when they are
	 * unfiltered, not in state 2, have source 1, and drawShips is not skipping non-top ships.
	 * Since that skip applies below zoom 12 and satellite labels are drawn only below zoom 14,
	 * satellite labels appear only at zoom 12 and 13.
	 */
	private ArrayList<Ship> mSatelliteShips = new ArrayList<Ship>();//卫星船标的集合
	
	
	// Constructor --------------------------------------------------------------
	public ShipOverlay(MapView mapView) {
		// mapView must not be null: its context and resources are read below for unit conversion
		// and bitmap decoding.
		super();
		this.mMapView = mapView;
		paintLine = new Paint();
		paintLine.setColor(Color.BLACK);
		paintLine.setStrokeWidth(2);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setAntiAlias(true);

		paintBg = new Paint();
		paintBg.setColor(0x33000000);
		paintBg.setStyle(Paint.Style.FILL_AND_STROKE);

		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setColor(Color.WHITE);
		paintText.setFakeBoldText(true);

		// 初始化文字大小，顶边距离，左边距离
		labelPxSize = UnitUtils.sp2px(mMapView.getContext(), labelTextSize);
		paintText.setTextSize(labelPxSize);
		// topOffset equals labelPxSize, so label text is drawn with its baseline one text size
		// below the top of its label rectangle.
		topOffset = UnitUtils.sp2px(mMapView.getContext(), labelTextSize);
		leftOffset = UnitUtils.sp2px(mMapView.getContext(), 4);

		// The three bitmaps are decoded once per overlay and reused in every pass. drawMyLocation
		// places its bitmap 8 px up and left of the projected point.
		bitmapMyLocation = BitmapFactory.decodeResource(mMapView.getResources(), R.drawable.icon_mylocation);
		bitmapSatellite = BitmapFactory.decodeResource(mMapView.getResources(), R.drawable.lbl_satellite);
		bitmapDPlus = BitmapFactory.decodeResource(mMapView.getResources(), R.drawable.lbl_dplus);

	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!isShowShip) {
			return;
		}
		drawMyLocation(canvas, mapView);
		// Projection.ProjectionType is static, so this setting applies to every Projection user.
		// It is set here before any ship in this pass is projected.
		updateMapType();
		drawShips(canvas, mapView);
		// Base labels need zoom 14 or more, names switched on and all ships shown. Below zoom 14,
		// satellite labels are drawn whatever the name flag says, and the flag only controls their
		// text. Top labels are drawn last so they sit above everything else.
		if (mapView.getProjection().getZoomLevel() >= 14) {
			if (isShowShipName) {
				if (MapActivity.isShowAllShip) {
					drawBaseLabels(canvas, mapView);// 绘制非选中船的标注
				}
			}
		} else {
			drawSatelliteLabels(canvas,mSatelliteShips,isShowShipName);
		
		}
		
		drawTopLabels(canvas, mTopShips);

	}

	/**
	 * 根据当前瓦片源更新投影类型
	 */
	private void updateMapType() {
		String tilName = mMapView.getTileProvider().getTileSource().getName();
		// A null tile source name selects projection type 1, the same as "Sea2d"; every other name
		// selects type 0.
		if (tilName == null || tilName.equals("Sea2d")) {
			Projection.ProjectionType = 1;
		} else {
			Projection.ProjectionType = 0;
		}
	}

	/**
	 * 设置我的位置
	 * 
	 * @param latLngMyLocation 我的位置，为null时保持原值
	 */
	void setMyLocation(LatLng latLngMyLocation) {
		// A null argument is ignored, so this method cannot clear a location once it has been set.
		if (latLngMyLocation != null) {
			this.latLngMyLocation = latLngMyLocation;
		}
	}

	/**
	 * 绘制我的位置
	 * 
	 * @param canvas
	 * @param mapView
	 */
	private void drawMyLocation(Canvas canvas, MapView mapView) {
		if (latLngMyLocation != null) {
			PointF pointF = mapView.getProjection().toMapPixels(latLngMyLocation, null);
			canvas.drawBitmap(bitmapMyLocation, pointF.x - 8, pointF.y - 8, null);
		}
	}

	/**
	 * Degrees-to-radians factor used by drawSogRotLine.
	 */
	double DTOR = Math.PI / 180;

	/**
	 * Draws a 40 px line from the ship's point in the direction of angle, snapped down to a
	 * multiple of 15. Angle 0 points up the screen. For example, angle 97 becomes (int)(97/15)*15
	 * = 90; then 90 - 90 = 0 radians, so the line ends at (x+40, y), pointing right.
	 */
	private void drawSogRotLine(Canvas canvas, int x, int y, double angle, double sog, double rot) {
		if (sog < 1)
			return;
		int iAngle = (int) (angle / 15) * 15;
		int length = 40;
		float x1 = (float) Math.cos((iAngle - 90) * DTOR) * length + x;
		float y1 = (float) Math.sin((iAngle - 90) * DTOR) * length + y;
		canvas.drawLine(x, y, x1, y1, paintLine);

		// A nonzero rot adds a 16 px tick at the end of the line, perpendicular to it. For iAngle
		// 0 the tip is at (x, y-40); a positive rot draws the tick toward +x and a negative rot
		// toward -x.
		if (rot > 0) {
			float x2 = (float) Math.cos(iAngle * DTOR) * 16 + x1;
			float y2 = y1 + (float) Math.sin(iAngle * DTOR) * 16;
			canvas.drawLine(x1, y1, x2, y2, paintLine);
		} else if (rot < 0) {
			float x2 = (float) Math.cos((iAngle - 180) * DTOR) * 16 + x1;
			float y2 = y1 + (float) Math.sin((iAngle - 180) * DTOR) * 16;
			canvas.drawLine(x1, y1, x2, y2, paintLine);
		}
	}

	/**
	 * 绘制所有的船位
	 * 
	 * @param canvas
	 * @param mapView
	 */
	private void drawShips(Canvas canvas, MapView mapView) {

		// getCurrentShips returns a copy, so this loop iterates a snapshot of the cache.
		Projection projection = mapView.getProjection();
		ArrayList<Ship> currentShips = getCurrentShips();
		
		BoundingBox boundingBox = projection.getBoundingBox();
		// Below zoom 12, or when not all ships are shown, only top ships get icons.
		boolean isRemoveNonselectShip = mapView.getZoomLevel() < 12 ? true : false;
		if (!MapActivity.isShowAllShip) {
			isRemoveNonselectShip = true;
		}
	
		// Both lists must be emptied here: the label passes later in this frame read them as this
		// frame's visible ships.
		mTopShips.clear();//每次进行重绘时先将要显示的船的集合数据先清空
		mSatelliteShips.clear();//每次进行重绘时先将要显示卫星船标的集合数据也清空
		for (Ship ship : currentShips) {

			if (!ship.isValid() || ship.getLatLng() == null) {
				continue;
			}
			if (!boundingBox.contains(ship.getLatLng())) {
				continue;
			}
	
			
			// Top ships are not drawn in this loop. They are projected and drawn after all other
			// ships so that other icons cannot cover them.
			if (ship.isShowTop()) {
				//如果是要置顶的船只，先将其加入到置顶船的集合中，重绘置顶船标的时候，需要用到这些数据
				mTopShips.add(ship);
				continue;
			}
			//当前视图缩放比例小于12倍或不显示全部船时不绘制非置顶船标，被过滤的船也不绘制
			if (isRemoveNonselectShip || ship.isFilter) {
				// Filtered ships are skipped only when they are not top ships; a filtered top ship
				// was already queued above and is still drawn.
				continue;
			}
			
			// 预处理
			setPoint(ship, projection);
			// 处理停航船状态
			if (ship.state == 2) {
				// The state is checked only after setPoint, which ends with ship.updateState().
				// Stopped ships therefore still get their points stored, but no icon.
				continue;
			}
			/**
			 * 针对卫星船标取出来需要在头部显示一个卫星图标，此处需要标注卫星图标显示。
			 */
			if(ship.source == 1)
			{
				mSatelliteShips.add(ship);//如果是卫星船标则加入到卫星船标集合中，用于后续的重绘
			}

			double angle = getAngle(ship.hdg, ship.sog, ship.cog);
			Bitmap bitmap = VectorShipFactory.getShipThumbnail(Ship.getShipColor(ship), angle);
			int cX = ship.getpCenter().x;
			int cY = ship.getpCenter().y;
			drawSogRotLine(canvas, cX, cY, angle, ship.sog, ship.rot);
			// After setPoint, getpCenter is the ship's projected map-pixel position, and the
			// bitmap is placed 30 px up and left of it.
			canvas.drawBitmap(bitmap, cX - 30, cY - 30, null);
		}
		// 最后绘制选中船只,防止被其他船标遮挡。
		Ship selectShip = null;
		// A selected ship is deferred and drawn last. If several top ships are selected, only the
		// last one is kept, and the earlier selected ones get no icon in this loop. A selected
		// ship gets this path only if it is also a top ship.
		for(Ship topShip:mTopShips)
		{
			if(topShip.isSelected){
				selectShip = topShip;
			}
			else
			{
				setPoint(topShip, projection);
				double angle = getAngle(topShip.hdg, topShip.sog, topShip.cog);
				Bitmap bitmap = VectorShipFactory.getShipThumbnail(Ship.getShipColor(topShip), angle);
				int cX = topShip.getpCenter().x;
				int cY = topShip.getpCenter().y;
				drawSogRotLine(canvas, cX, cY, angle, topShip.sog, topShip.rot);
				canvas.drawBitmap(bitmap, cX - 30, cY - 30, null);
				
			}
		}
		if (selectShip != null) {
			// 预处理

			setPoint(selectShip, projection);
			Ship ship = selectShip;
			double angle = getAngle(ship.hdg, ship.sog, ship.cog);
			Bitmap selectbitmap = VectorShipFactory.getShipThumbnail(Ship.getShipColor(ship), angle);
			int cX = ship.getpCenter().x;
			int cY = ship.getpCenter().y;
			// These globals are rewritten on every pass in which a selected top ship is visible.
			Consts.gMMSI = ship.mmsi;
			Consts.gShipId = ship.shipId;

			drawSogRotLine(canvas, cX, cY, angle, ship.sog, ship.rot);
			canvas.drawBitmap(selectbitmap, cX - 30, cY - 30, null);
			// The selection decoration is drawn after the ship's own icon so that it appears on
			// top.
			DrawUtils.drawSelectedShip(canvas, ship);
		}
	
	}

	/**
	 * 绘制非选中船的标注，
	 * 
	 * @param canvas
	 * @param mapView
	 */
	private void drawBaseLabels(Canvas canvas, MapView mapView) {
		Projection projection = mapView.getProjection();
		ArrayList<Ship> currentShips = getCurrentShips();
		BoundingBox boundingBox = projection.getBoundingBox();

		// Clearing the label layout before each pass makes labels from the previous frame stop
		// taking up space.
		LabelManager.Instance(mMapView.getContext()).clear();
		for (Ship ship : currentShips) {
			if (!ship.isValid() || ship.getLatLng() == null) {
				continue;
			}
			if (!boundingBox.contains(ship.getLatLng())) {
				continue;
			}
			// 被过滤的非置顶船,不绘制
			if (ship.isFilter && !ship.isShowTop()) {
				// Unlike drawShips, this pass also labels top ships, so a visible top ship gets a
				// label here and again in drawTopLabels.
				continue;
			}
			if (ship.state == 2 && !ship.isShowTop()) {
				continue;
			} 
			// 选中船,不绘制
			if (ship.isSelected) {
				continue;
			}

			// Every ship reaching this point passed the same checks in drawShips, which ran
			// setPoint on it earlier in this pass, so P is current.
			ship.setCenter(ship.getP());//p点即为中心点
			String shipName = Cache.getShipName4Label(ship.shipId);
			// 船名为空时，用 ！占位。
			if (TextUtils.isEmpty(shipName)) {
				// With an empty name, ships whose source is not 0 get the placeholder "!". This
				// makes LabelManager still reserve space for the satellite or D+ icon.
				if (ship.source != 0) 
				{
					shipName = "!";
				}
			}

			// A name containing "*" is replaced with an empty string before layout.
			if (shipName.contains("*")) {
				shipName = "";
			}

			// 放入hashmap 里面将布局得到的空间放进去
			LabelManager.Instance(mMapView.getContext()).setLabelByShip(ship, shipName);
			// The ship's reserved label rectangles are looked up by its shipId as a string, and
			// the last rectangle in the list is used as the label box.
			ArrayList<Rect> rects = LabelManager.Instance(mMapView.getContext()).getSpaceList().get(ship.shipId + "");

			// 占位的 ！不绘制
			if ("!".equals(shipName)) {
				// The placeholder is blanked only after layout, so its space stays reserved but no
				// text appears.
				shipName = "";
			}

			// When LabelManager reserves no rectangle for a ship, no label is drawn for it.
			if (rects != null) {
				int top = rects.get(rects.size() - 1).top;
				int left = rects.get(rects.size() - 1).left;
				int right = rects.get(rects.size() - 1).right;
				int bottom = rects.get(rects.size() - 1).bottom;
				Point anchor = ship.getAnchor();
				Point center = ship.getCenter();
				// 绘制D+标
				if (Cache.isDplusShip(ship.mmsi)) {
					// The icon is a labelPxSize square centred vertically in the rectangle. With a
					// 30 px tall box and labelPxSize 20, margin = 5. The background is widened by
					// labelPxSize and the text moved right by labelPxSize + leftOffset + 2 to make
					// room for the icon.
					int margin = (bottom - top - labelPxSize) / 2;// D+图标垂直居中显示
					RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
					canvas.drawBitmap(bitmapDPlus, null, rectF, null);
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
					canvas.drawText(shipName, left + labelPxSize + leftOffset + 2, top + topOffset, paintText);
				} else if (ship.source == 1) {
					// 卫星船
					if (UserService.isLogin && UserService.getInstance().hasGovernmentOBCPower()) {
						// The name is shown only to a logged-in user with government OBC power.
						int margin = (bottom - top - labelPxSize) / 2;// 卫星图标垂直居中显示
						RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
						canvas.drawBitmap(bitmapSatellite, null, rectF, null);
						canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
						canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
						canvas.drawText(shipName, left + labelPxSize + leftOffset + 2, top + topOffset, paintText);
					} else {
						// Without that power, the icon, leader line and background are still
						// drawn, but no text.
						int margin = (bottom - top - labelPxSize) / 2;// 卫星图标垂直居中显示
						RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
						canvas.drawBitmap(bitmapSatellite, null, rectF, null);
						canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
						canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
					}
				} else {
					// 其他
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					// Labels of other ships carry no icon, so the box is not widened and the text
					// starts at leftOffset.
					canvas.drawRect(left, top, right, bottom, paintBg);
					canvas.drawText(shipName, left + leftOffset, top + topOffset, paintText);
				}

			}
		}

	}

	
	
	
	
	/**
	 * 绘制顶层（船标、标注）
	 * 
	 * @param canvas
	 * @param mTopShips
	 */
	private void drawTopLabels(Canvas canvas, ArrayList<Ship> mTopShips) {
		// Returns early when there are no top ships, so the label layout is not cleared in that
		// case.
		if (canvas == null || mTopShips == null || mTopShips.size() == 0) {
			return;
		}
		Projection projection = mMapView.getProjection();
		BoundingBox boundingBox = projection.getBoundingBox();

		// 清除
		LabelManager.Instance(mMapView.getContext()).clear();
		// This clear discards the layout made by drawBaseLabels, so top labels are placed without
		// regard to base labels.
		for (Ship ship : mTopShips) {
			//只需要处理再可视范围内的数据即可。
			if (!ship.isValid() || ship.getLatLng() == null) {
				continue;
			}
			if (!boundingBox.contains(ship.getLatLng())) {
				continue;
			}
			// P comes from setPoint in drawShips earlier in this pass: that method projects every
			// top ship, selected or not.
			ship.setCenter(ship.getP());
			String shipName = Cache.getShipName4Label(ship.shipId);
			// There is no "!" placeholder here. Satellite top ships always show their name, with
			// no login or power check.
			if (shipName.contains("*")) {
				shipName = "";
			}

			// 放入hashmap 里面将布局得到的空间放进去
			LabelManager.Instance(mMapView.getContext()).setLabelByShip(ship, shipName);

			ArrayList<Rect> rects = LabelManager.Instance(mMapView.getContext()).getSpaceList().get(ship.shipId + "");

			if (rects != null) {
				int top = rects.get(rects.size() - 1).top;
				int left = rects.get(rects.size() - 1).left;
				int right = rects.get(rects.size() - 1).right;
				int bottom = rects.get(rects.size() - 1).bottom;
				Point anchor = ship.getAnchor();
				Point center = ship.getCenter();
				if (Cache.isDplusShip(ship.mmsi)) {
					int margin = (bottom - top - labelPxSize) / 2;// D+图标垂直居中显示
					RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
					canvas.drawBitmap(bitmapDPlus, null, rectF, null);
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
					canvas.drawText(shipName, left + labelPxSize + leftOffset + 2, top + topOffset, paintText);
				} else if (ship.source == 1) {
					int margin = (bottom - top - labelPxSize) / 2;// 卫星图标垂直居中显示
					RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
					canvas.drawBitmap(bitmapSatellite, null, rectF, null);
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
					canvas.drawText(shipName, left + labelPxSize + leftOffset + 2, top + topOffset, paintText);
				} else {
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					canvas.drawRect(left, top, right, bottom, paintBg);
					canvas.drawText(shipName, left + leftOffset, top + topOffset, paintText);
				}

			}
		}
	}
	
	
	
	/**
	 * Every ship in this list was already checked for validity and visibility in drawShips. Only
	 * the bounding box is checked again here.
	 */
	private void drawSatelliteLabels(Canvas canvas, ArrayList<Ship> mSatelliteShips,boolean isShowShipName)
	{
		Projection projection = mMapView.getProjection();
		BoundingBox boundingBox = projection.getBoundingBox();

		// 清除
		LabelManager.Instance(mMapView.getContext()).clear();
		for (Ship ship : mSatelliteShips) {
			
			//只需要处理再可视范围内的数据即可。
			if (!boundingBox.contains(ship.getLatLng())) {
				continue;
			}
			ship.setCenter(ship.getP());
			String shipName="";
		
			//仅在显示船名、已登陆且具有船检权限时取船名
			if(isShowShipName&&UserService.isLogin&&UserService.getInstance().hasGovernmentOBCPower())
			{
				// Otherwise the name stays empty, so a satellite ship gets the "!" placeholder
				// below and is drawn with its icon and no text.
				shipName = Cache.getShipName4Label(ship.shipId);
			}
			

			// 船名为空时，用 ！占位。
			if(TextUtils.isEmpty(shipName)) if(ship.source!=0)shipName = "!";
			
			if (shipName.contains("*")) {
				shipName = "";
			}

			// 放入hashmap 里面将布局得到的空间放进去
			LabelManager.Instance(mMapView.getContext()).setLabelByShip(ship, shipName);

			ArrayList<Rect> rects = LabelManager.Instance(mMapView.getContext()).getSpaceList().get(ship.shipId + "");

			// 占位的 ！不绘制
			if ("!".equals(shipName)) shipName = "";
			
			if (rects != null) {
				int top = rects.get(rects.size() - 1).top;
				int left = rects.get(rects.size() - 1).left;
				int right = rects.get(rects.size() - 1).right;
				int bottom = rects.get(rects.size() - 1).bottom;
				Point anchor = ship.getAnchor();
				Point center = ship.getCenter();
					
				// drawShips adds only ships with source 1 to this list, so this branch runs for
				// every ship that has a rectangle.
				if (ship.source == 1) {
					int margin = (bottom - top - labelPxSize) / 2;// 卫星图标垂直居中显示
					RectF rectF = new RectF(left + leftOffset, top + margin, left + leftOffset + labelPxSize, bottom - margin);
					canvas.drawBitmap(bitmapSatellite, null, rectF, null);
					canvas.drawLine(anchor.x, anchor.y, center.x, center.y, paintLine);
					canvas.drawRect(left, top, right + labelPxSize, bottom, paintBg);
					canvas.drawText(shipName, left + labelPxSize + leftOffset + 2, top + topOffset, paintText);
				}
				

			}
		}
		
		
	}

	/**
	 * Copies the cache's values so that drawing iterates a snapshot. Any exception gives an empty
	 * list, and that pass then draws and labels no cache ships.
	 */
	private synchronized ArrayList<Ship> getCurrentShips() {
		try {
			Collection<Ship> ships = Cache.allShip.values();
			return new ArrayList<Ship>(ships);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Ship>();
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		// 正在进行测量时不响应点选
		if (MapActivity.isMeasure) {
			// In measure mode the tap goes straight to the superclass, and selection is left
			// unchanged.
			return super.onSingleTapConfirmed(event, mapView);
		}
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		// minDist holds the nearest distance found so far, -1 meaning none. The first match
		// must be under TOUCH_DIST; later ones need only be closer, which keeps them under it too.
		// Equal distances keep the earlier ship.
		int minDist = -1;
		ArrayList<Ship> currentShips = new ArrayList<Ship>(Cache.allShip.values());
		Ship shipTouched = null;
		Projection projection = mapView.getProjection();
		BoundingBox boundingBox = projection.getBoundingBox();
		// Same rule as drawShips: below zoom 12, or when not all ships are shown, only top ships
		// can be tapped.
		boolean isFilterSelectOnly = mapView.getZoomLevel() < 12 ? true : false;
		if (!MapActivity.isShowAllShip) {
			isFilterSelectOnly = true;
		}
		for (Ship ship : currentShips) {
			if (ship == null) {
				continue;
			}
			if (!ship.isValid() || !boundingBox.contains(ship.getLatLng())) {
				continue;
			}
			if (isFilterSelectOnly) {
				if (!ship.isShowTop()) {
					continue;
				}
			}
			// 被过滤的船不被选中，直接跳过
			if (ship.isFilter) {
				continue;
			}
			// 处理停航船状态
			if (ship.state == 2) {
				if (!ship.isShowTop()) {
					continue;
				}
			}
			PointF pointF = projection.toPixels(ship.getLatLng(), null);
			// The distance is truncated to an int. For example, a touch at (100,100) and a ship at
			// (130,140) gives sqrt(900 + 1600) = 50, which is under 60, so the ship is a
			// candidate.
			int tempDist = (int) Math.sqrt(Math.pow(touchX - pointF.x, 2) + Math.pow(touchY - pointF.y, 2));
			if (minDist == -1) {
				if (tempDist < TOUCH_DIST) {
					minDist = tempDist;
					shipTouched = ship;
				}
			} else {
				if (tempDist < minDist) {
					minDist = tempDist;
					shipTouched = ship;
				}
			}
		}

		if (minDist != -1) {// 选择到了一个物体
			// While a track is shown, tapping the ship whose track is displayed re-selects it;
			// tapping any other ship clears the selection instead.
			if (MapActivity.mapContext.isShowTrack()) {
				if (MapActivity.mapContext.shipId.equals(shipTouched.shipId)) {
					Cache.selectShip(shipTouched.shipId);
					shipTouched = Cache.getShipById(shipTouched.shipId);
					MapManager.isSearch = false;
					showInfoWindow(shipTouched);
				} else {
					// 响应点选选中的船只，取消选中。
					Cache.cancelSelectShip();
					// 响应点选，关闭InfoWindow
					closeInfoWindow();
				}
			} else {
				// 选中某个船标
				Cache.selectShip(shipTouched.shipId);
				shipTouched = Cache.getShipById(shipTouched.shipId);
				MapManager.isSearch = false;
				showInfoWindow(shipTouched);
			}

		} else {
			// 响应点选选中的船只，取消选中。
			Cache.cancelSelectShip();
			// 响应点选，关闭InfoWindow
			closeInfoWindow();
		}

		// Invalidating forces a redraw so that the new selection is drawn.
		mapView.invalidate();
		return super.onSingleTapConfirmed(event, mapView);
	}

	// ------------------------------------------------------------------------------------------------------------
	private static final int TOUCH_DIST = 60;// px,如果当前船标距触控点的距离小于此值，则认为被选中。

	/**
	 * A null ship is ignored.
	 */
	public void popView(Ship shipTouched) {
		if (shipTouched == null) {
			return;
		}
		showInfoWindow(shipTouched);
	}

	/**
	 * In track mode this only closes the location display and does not fetch ship info.
	 */
	void showInfoWindow(Ship shipTouched) {

		MapActivity.mapContext.closeLocation();
		//非轨迹显示时获取船舶信息
		if (!MapActivity.mapContext.isShowTrack()) {
			MapActivity.mapContext.getShipInfo(shipTouched);
		}
	}

	/**
	 * The isMapMoveAndUpdata flag is cleared before the ship info is closed.
	 */
	void closeInfoWindow() {
		MapActivity.mapContext.isMapMoveAndUpdata = false;
		MapActivity.mapContext.closeShipInfo();
	}

	/**
	 * Folds a difference between two angles into 0..180. For example, 350 gives 10 and -20 gives
	 * 20. The folding is correct only for inputs between -360 and 360.
	 */
	static double degreeAbs(double degree) {
		double result = Math.abs(degree);
		if (result > 180)
			result = 360 - result;
		return result;
	}

	/**
	 * A heading is used only when it lies strictly between 0 and 360, so 0 counts as no heading.
	 * For example, hdg 90, sog 5, cog 120 gives a difference of 30, which is at least 15, so the
	 * result is 120. With hdg 0 and cog 400, the result is 0. Results are rounded to whole
	 * degrees.
	 */
	public static double getAngle(double hdg, double sog, double cog) {
		double result = 0;
		if (hdg > 0 && hdg < 360) {
			if (sog >= 3) {
				if (degreeAbs(hdg - cog) >= 15) {
					if (cog >= 0 && cog < 360)
						result = Math.round(cog);
					else
						result = Math.round(hdg);
				} else {
					result = Math.round(hdg);
				}
			} else {
				result = Math.round(hdg);
			}
		} else {
			if (cog >= 0 && cog < 360)
				result = Math.round(cog);
			else
				result = 0;
		}
		return result;
	}

	/**
	 * Builds a triangle around the origin, rotated by angle, with 0 pointing up. At angle 0 the
	 * bow is (0,-20) and the stern corners are (12,20) and (-12,20). When sog > 1 it adds the bow
	 * scaled by 2.3, giving (0,-46). A nonzero rot then adds that point shifted by half the stern
	 * vector, giving (12,-46) when rot > 0. The list therefore holds 6, 8 or 10 values.
	 */
	public static ArrayList<Integer> getShipShape(double angle, Ship ship) {
		ArrayList<Integer> shipShape = new ArrayList<Integer>();
		// Degrees-to-radians conversion, π/180.
		angle = angle * 0.017453292519943295;
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		int x = 20;
		int y = 20;
		double newx = 0, newy = 0;
		newx = x * sin;
		shipShape.add((int) Math.round(newx));// 0(x)

		newx = x * -cos;
		shipShape.add((int) Math.round(newx));// 1(y)

		newx = -x * sin;
		newy = y * cos;
		shipShape.add((int) Math.round(newx + 12 * cos));// 2(x)
		shipShape.add((int) Math.round(newy + 12 * sin));// 3(y)
		shipShape.add((int) Math.round(newx - 12 * cos));// 4(x)
		shipShape.add((int) Math.round(newy - 12 * sin));// 5(y)
		if (ship.sog > 1) {
			int mx = (int) (shipShape.get(0) * 2.3);
			int my = (int) (shipShape.get(1) * 2.3);
			shipShape.add(mx);// 6(x)
			shipShape.add(my);// 7(y)
			if (ship.rot > 0) {
				int mux = mx + (shipShape.get(2) - shipShape.get(4)) / 2;
				int muy = my + (shipShape.get(3) - shipShape.get(5)) / 2;
				shipShape.add(mux);// 8(x)

				shipShape.add(muy);// 9(y)
			} else if (ship.rot < 0) {
				int mux = mx + (shipShape.get(4) - shipShape.get(2)) / 2;
				int muy = my + (shipShape.get(5) - shipShape.get(3)) / 2;
				shipShape.add(mux);// 8(x)
				shipShape.add(muy);// 9(y)
			}
		}
		return shipShape;
	}

	/**
	 * Scans the even indices as x values and the odd indices as y values. It returns width,
	 * height, and the negated minima, which setPoint adds to move the shape into positive
	 * coordinates. The same array is also stored on the ship.
	 */
	public static int[] getSize(ArrayList<Integer> shipShape, Ship ship) {
		int maxx = 0;
		int minx = 0;
		int maxy = 0;
		int miny = 0;
		int[] size = new int[4];
		for (int i = 0; i < shipShape.size(); i++) {
			if (i % 2 == 0) {
				if (minx == 0 || minx > shipShape.get(i)) {
					minx = shipShape.get(i);
				}
				if (maxx == 0 || maxx < shipShape.get(i)) {
					maxx = shipShape.get(i);
				}
			} else {
				if (miny == 0 || miny > shipShape.get(i)) {
					miny = shipShape.get(i);
				}
				if (maxy == 0 || maxy < shipShape.get(i)) {
					maxy = shipShape.get(i);
				}
			}
		}
		int width = Math.abs(maxx - minx);
		int height = Math.abs(maxy - miny);
		size[0] = width;
		size[1] = height;
		size[2] = -minx;// 用于居中计算中心点x坐标偏移量
		size[3] = -miny;// 用于居中计算中心点y坐标偏移量
		ship.setSize(size);
		return size;
	}

	/**
	 * 预处理，针对一条船只，算出其绘制的点
	 * 
	 * @param ship
	 * @param projection
	 */
	public static void setPoint(Ship ship, Projection projection) {
		// Moves the shape so the centroid of its three triangle vertices lands on the projected
		// point. For example, at angle 0 with the projected point (500,300), the shifted vertices
		// (12,0), (24,40) and (0,40) have centroid (12,26), so diff = (488,274) and the bow ends
		// up at (500,274).
		if (ship != null && projection != null) {
			double angle = getAngle(ship.hdg, ship.sog, ship.cog);
			ArrayList<Integer> shipShape = getShipShape(angle, ship);
			int[] size = getSize(shipShape, ship);
			Point point1 = new Point(shipShape.get(0) + size[2], shipShape.get(1) + size[3]);
			Point point2 = new Point(shipShape.get(2) + size[2], shipShape.get(3) + size[3]);
			Point point3 = new Point(shipShape.get(4) + size[2], shipShape.get(5) + size[3]);
			Point point4 = null;
			if (ship.sog > 1)
				point4 = new Point(shipShape.get(6) + size[2], shipShape.get(7) + size[3]);
			Point point5 = null;
			// Point 5 is built only when sog > 1 and rot != 0. Those are exactly the cases in
			// which getShipShape adds indices 8 and 9.
			if (ship.sog > 1 && ship.rot != 0) {
				point5 = new Point(shipShape.get(8) + size[2], shipShape.get(9) + size[3]);
			}
			PointF pF = new PointF();
			projection.toMapPixels(ship.getLatLng(), pF);
			Point po = new Point();
			po.x = (int) pF.x;
			po.y = (int) pF.y;
			Point center = new Point((point1.x + point2.x + point3.x) / 3, (point1.y + point2.y + point3.y) / 3);
			int diffX = po.x - center.x;
			int diffY = po.y - center.y;
			point1.x += diffX;
			point1.y += diffY;
			point2.x += diffX;
			point2.y += diffY;
			point3.x += diffX;
			point3.y += diffY;
			if (point4 != null) {
				point4.x += diffX;
				point4.y += diffY;
			}
			if (point5 != null) {
				point5.x += diffX;
				point5.y += diffY;
			}
			// The stored center is the projected point itself, not the computed centroid.
			center.x = po.x;
			center.y = po.y;
			ship.setP(po);
			ship.setP1(point1);
			ship.setP2(point2);
			ship.setP3(point3);
			ship.setP4(point4);
			ship.setP5(point5);
			ship.setpCenter(center);
			ship.setSize(size);

			// updateState runs after every point has been stored; drawShips checks ship.state
			// right after this call.
			ship.updateState();
		}
	}

	public boolean isShowShip() {
		return isShowShip;
	}

	public void setShowShip(boolean isShowShip) {
		this.isShowShip = isShowShip;
	}
}
