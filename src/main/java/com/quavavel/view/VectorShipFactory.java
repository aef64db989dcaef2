/*
 * Pre-renders and caches ship icons as small bitmaps. Each icon is a filled triangle with a
 * 2-pixel black anti-aliased outline, built from the three vertices that ShipUtils.getShipShape
 * returns for a heading, with the canvas origin moved to the bitmap centre. formatAngle first
 * folds a heading into [0, 360), and the result is then bucketed into 24 steps of 15 degrees.
 * initFactory fills fixed yellow, green and gray tables up front and must run before
 * getYellowShip. getShipThumbnail draws any color on demand into a per-color cache, which
 * getShipWithSogRotLine also reads.
 */
package com.quavavel.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.SparseArray;

import com.quavavel.utils.ShipUtils;

import java.util.List;

public class VectorShipFactory {
	private static String TAG = VectorShipFactory.class.getSimpleName();
	private static boolean DEBUG = false;
	/**
	 * Index i holds the icon drawn for heading i * 15 degrees; entries stay null until initFactory
	 * runs.
	 */
	private static Bitmap[] sYellowShip = new Bitmap[24];
	private static Bitmap[] sGreenShip = new Bitmap[24];
	private static Bitmap[] sGrayShip = new Bitmap[24];
	/**
	 * Keyed first by color, then by 15-degree heading index, and filled on demand with no
	 * eviction, so each color and index pair is drawn once per process.
	 */
	private static SparseArray<SparseArray<Bitmap>> saThumbnail = new SparseArray<SparseArray<Bitmap>>();
	private VectorShipFactory sInstance = new VectorShipFactory();


	public static void initFactory() {
		
		
		int sYellow = Color.rgb(255, 255, 102);
		int sGreen = Color.rgb(0, 204, 0);
		int sGray = Color.rgb(153, 153, 153);
		
		Paint boaderPaint = new Paint();
		boaderPaint.setColor(Color.BLACK);
		boaderPaint.setStrokeWidth(2);
		boaderPaint.setStyle(Paint.Style.STROKE);
		boaderPaint.setAntiAlias(true);
		
		Paint backgroudPaint = new Paint();
		backgroudPaint.setStyle(Paint.Style.FILL);
		
		Rect rect = ShipUtils.getShipRect();
		int width = rect.width();
		int height = rect.height();
		
		backgroudPaint.setColor(sYellow);
		for(int i = 0; i < 24; i++){
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bmp);
			Path path = new Path();
			// Moves the origin to the bitmap centre, so shape coordinates are offsets from the
			// middle; with a 40x40 rect, vertex (0, -15) lands on pixel (20, 5).
			canvas.translate(width/2, height/2);
			// The list is read as three x,y pairs in order, so it must hold at least six entries.
			List<Integer> list = ShipUtils.getShipShape(i * 15);
			path.moveTo(list.get(0), list.get(1));
			path.lineTo(list.get(2), list.get(3));
			path.lineTo(list.get(4), list.get(5));
			path.close();
			// Fill comes before stroke so the black outline is drawn on top of the colored
			// interior.
			canvas.drawPath(path, backgroudPaint);
			canvas.drawPath(path, boaderPaint);
			sYellowShip[i] = bmp;
		}
		
		backgroudPaint.setColor(sGreen);
		for(int i = 0; i < 24; i++){
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bmp);
			Path path = new Path();
			canvas.translate(width/2, height/2);
			List<Integer> list = ShipUtils.getShipShape(i * 15);
			path.moveTo(list.get(0), list.get(1));
			path.lineTo(list.get(2), list.get(3));
			path.lineTo(list.get(4), list.get(5));
			path.close();
			canvas.drawPath(path, backgroudPaint);
			canvas.drawPath(path, boaderPaint);
			sGreenShip[i] = bmp;
		}
		
		backgroudPaint.setColor(sGray);
		for(int i = 0; i < 24; i++){
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bmp);
			Path path = new Path();
			canvas.translate(width/2, height/2);
			List<Integer> list = ShipUtils.getShipShape(i * 15);
			path.moveTo(list.get(0), list.get(1));
			path.lineTo(list.get(2), list.get(3));
			path.lineTo(list.get(4), list.get(5));
			path.close();
			canvas.drawPath(path, backgroudPaint);
			canvas.drawPath(path, boaderPaint);
			sGrayShip[i] = bmp;
		}
	}
	
	private VectorShipFactory(){
	}
	
	public static Bitmap getYellowShip(double course){
		course = formatAngle(course);
		// Truncation picks the bucket at or below the heading: 370 folds to 10 and maps to index
		// 0, and 359.9 maps to 23. The result is null if initFactory has not run.
		int index = (int) (course / 15);
		return sYellowShip[index];
	}
	
	public static Bitmap getShipThumbnail(int color, double course){
		course = formatAngle(course);
		int index = (int) (course / 15);
		// A missing entry means this color was never requested; an empty inner array is created
		// and stored so later lookups reuse it.
		SparseArray<Bitmap> thumbnails = saThumbnail.get(color, null);
		if(thumbnails == null){
			thumbnails = new SparseArray<Bitmap>();
			saThumbnail.put(color, thumbnails);
		}
		
		// On a miss the bitmap is drawn once and stored, so later calls return the same Bitmap
		// object and every caller shares it.
		Bitmap ship = thumbnails.get(index, null);
		if(ship == null){
			ship = genShipThumbnail(color, index);
			thumbnails.put(index, ship);
		}
		
		return ship;
	}
	
	
	/**
	 * Draws the same triangle as initFactory but with the given fill color, for a single heading
	 * bucket.
	 */
	private static Bitmap genShipThumbnail(int color, int index) {
		Paint boaderPaint = new Paint();
		boaderPaint.setColor(Color.BLACK);
		boaderPaint.setStrokeWidth(2);
		boaderPaint.setStyle(Paint.Style.STROKE);
		boaderPaint.setAntiAlias(true);
		
		Paint backgroudPaint = new Paint();
		backgroudPaint.setColor(color);
		backgroudPaint.setStyle(Paint.Style.FILL);
		
		
		Rect rect = ShipUtils.getShipRect();
		int width = rect.width();
		int height = rect.height();
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		Path path = new Path();
		canvas.translate(width/2, height/2);
		List<Integer> list = ShipUtils.getShipShape(index * 15);
		path.moveTo(list.get(0), list.get(1));
		path.lineTo(list.get(2), list.get(3));
		path.lineTo(list.get(4), list.get(5));
		path.close();
		canvas.drawPath(path, backgroudPaint);
		canvas.drawPath(path, boaderPaint);
		
		return bmp;
	}

	
	/**
	 * Builds an icon with the ship at heading 0 and a line above it. For rot 1, 2 or 3, a new
	 * 60x70 bitmap gets a vertical line from (30,50) to (30,2) and the ship drawn 10 px down; rot
	 * 1 adds a tick left to x 14 and rot 3 a tick right to x 46. Any other rot returns the cached
	 * thumbnail itself, shared with getShipThumbnail.
	 */
	public static Bitmap getShipWithSogRotLine(int shipColor, int rot){
		Bitmap ship = getShipThumbnail(shipColor, 0);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		Bitmap bitmap = null;
		
		switch(rot){
		case 1:
			bitmap = Bitmap.createBitmap(60, 70, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawLine(30, 50, 30, 2, paint);
			canvas.drawLine(30, 2, 14, 2, paint);
			canvas.drawBitmap(ship, 0, 10, null);
			break;
			
		case 2:
			bitmap = Bitmap.createBitmap(60, 70, Bitmap.Config.ARGB_4444);
			Canvas canvas3 = new Canvas(bitmap);
			canvas3.drawLine(30, 50, 30, 2, paint);
			canvas3.drawBitmap(ship, 0, 10, null);
			break;
			
		case 3:
			bitmap = Bitmap.createBitmap(60, 70, Bitmap.Config.ARGB_4444);
			Canvas canvas4 = new Canvas(bitmap);
			canvas4.drawLine(30, 50, 30, 2, paint);
			canvas4.drawLine(30, 2, 46, 2, paint);
			canvas4.drawBitmap(ship, 0, 10, null);
			break;
			
		default:
			bitmap = ship;
			break;
		}
		
		return bitmap;
		
		
	}
	
	/**
	 * Adds or subtracts whole turns until the angle lies in [0, 360); for example, -30 becomes 330
	 * and 725 becomes 5.
	 */
	public static double formatAngle(double angle){
		while(angle < 0){
			angle += 360;
		}
		
		while(angle >= 360){
			angle -= 360;
		}
		return angle;
	}
}
