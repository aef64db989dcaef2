package com.quavavel.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.quavavel.android.R;
import com.quavavel.base.App;
import com.quavavel.model.Ship;

public class DrawUtils {
	private static Paint paintRedStroke = new Paint();
	static int zise;
	
	private static final int POINT_AIS = 0;
	private static final int POINT_SATELLITE = 1;
	private static final int POINT_DPLUS = 2;
	private static final int POINT_START_AIS = 3;
	private static final int POINT_START_SATELLITE = 4;
	private static final int POINT_START_DPLUS = 5;
	private static final int POINT_AIS_B = 6;
	private static final int POINT_SATELLITE_B = 7;
	private static final int POINT_DPLUS_B = 8;

	static {
		paintRedStroke.setStyle(Paint.Style.STROKE);
		paintRedStroke.setColor(Color.RED);
		paintRedStroke.setAntiAlias(true);
		paintRedStroke.setStrokeWidth(4);
		zise = Color.rgb(128, 0, 128);
	}

	public static void drawSelectedShip(Canvas canvas, Ship ship) {// 画选中框的四个角
		paintRedStroke.setStrokeWidth(4);
		int  offset = 16;
		int shipR = 20;  //船的半径
		int shipRWidth = 16;  //角线内端点到中心的距离
		Point pCenter = ship.getpCenter();//中心点坐标
		int cX = pCenter.x;
		int cY = pCenter.y;
		Point topLeft = new Point(cX - shipR-offset, cY - shipR-offset);
		Point tl2 = new Point(cX - shipRWidth, cY - shipR-offset);
		Point tl12 = new Point(cX + shipRWidth, cY - shipR-offset);

		Point  topRight= new Point(cX + shipR+offset, cY - shipR-offset);
		Point tl3 = new Point(cX + shipR+offset, cY - shipRWidth);
		Point tl13 = new Point(cX + shipR+offset, cY + shipRWidth);

		
		Point  bottomRight= new Point(cX + shipR+offset, cY + shipR+offset);
		Point b1 = new Point(cX + shipRWidth, cY + shipR+offset);
		Point b2 = new Point(cX - shipRWidth, cY + shipR+offset);
		
		Point  bottomLeft= new Point(cX - shipR-offset, cY + shipR+offset);
		Point bl3 = new Point(cX - shipR-offset, cY + shipRWidth);
		Point bl4 = new Point(cX - shipR-offset, cY - shipRWidth);

		Path path = new Path();
		
		path.moveTo(bl4.x, bl4.y);   //画左上角
		path.lineTo(topLeft.x, topLeft.y);
		path.lineTo(tl2.x, tl2.y);
		canvas.drawPath(path, paintRedStroke);
		
		path.reset();   //画右上角
		path.moveTo(tl12.x, tl12.y); 
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(tl3.x, tl3.y);
		canvas.drawPath(path, paintRedStroke);
		
		path.reset();   //画右下角
		path.moveTo(tl13.x, tl13.y); 
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(b1.x, b1.y);
		canvas.drawPath(path, paintRedStroke);
		
		path.reset();   //画左下角
		path.moveTo(b2.x, b2.y); 
		path.lineTo(bottomLeft.x, bottomLeft.y);
		path.lineTo(bl3.x, bl3.y);
		canvas.drawPath(path, paintRedStroke);
		
		
	}

	/**
	 * 生成卫星点图标
	 */
	public static Bitmap createSatelliteBitmap() {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		int diameter = 10;
		int radius = diameter / 2;
		Bitmap result = Bitmap.createBitmap(diameter, diameter,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawCircle(radius, radius, radius, paint);

		return result;
	}

	/**
	 * 按类型生成轨迹点图标，未知类型返回null
	 */
	public static Bitmap createPointBitmap(int type) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		App app = App.getInstance();
		Bitmap result = null;
		int radius;
		int diameter;

		Canvas canvas;
		switch (type) {
		case POINT_START_SATELLITE:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.orange));// 橙色点
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 6;
			diameter = radius * 4;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(diameter / 2, diameter / 2, radius - 2, paint);

			paint.setStyle(Paint.Style.STROKE);// 空心外圈
			canvas.drawCircle(diameter / 2, diameter / 2, radius + 4, paint);
			break;
		case POINT_START_AIS:

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.orange));// 橙色圈
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 6;
			diameter = radius * 4;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(diameter / 2, diameter / 2, radius - 2, paint);
			canvas.drawCircle(diameter / 2, diameter / 2, radius + 4, paint);
			break;
		case POINT_START_DPLUS:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.red));// 红色点
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 6;
			diameter = radius * 4;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(diameter / 2, diameter / 2, radius - 2, paint);

			paint.setStyle(Paint.Style.STROKE);// 空心外圈
			canvas.drawCircle(diameter / 2, diameter / 2, radius + 4, paint);
			break;
		case POINT_AIS:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(R.color.track_point));  //填充
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.mapsdk.R.color.white));//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
			
		case POINT_AIS_B:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.orange));  //填充
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.mapsdk.R.color.white));//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
		case POINT_SATELLITE:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().
					getColor(R.color.track_point));
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(zise);//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
		case POINT_SATELLITE_B:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.orange));
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(zise);//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
		case POINT_DPLUS:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(R.color.track_point));
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.red));//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
		case POINT_DPLUS_B:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.orange));
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			radius = 8;
			diameter = radius * 2;
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(result);
			canvas.drawCircle(radius, radius, radius - 2, paint);  //画圆
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(app.getResources().getColor(com.quavavel.android.R.color.red));//内心填充
			canvas.drawCircle(radius, radius, radius / 2-1, paint);
			break;
		default:
			break;
		}
		return result;
	}
}
