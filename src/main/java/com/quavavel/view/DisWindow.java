package com.quavavel.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.mapsdk.overlay.Marker;
import com.quavavel.mapsdk.views.InfoWindow;
import com.quavavel.mapsdk.views.MapView;

public class DisWindow extends InfoWindow {

	private static String TAG = DisWindow.class.getSimpleName();
	private static boolean DEBUG = false;
	
	public DisWindow( MapView mapView) {
		super(R.layout.infowindow_distance, mapView);
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				return true;
			}
		});
	}

	@Override
	public void onOpen(Marker marker) {
		String title = marker.getTitle();
		String desc = marker.getDescription();
		
		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText(title);
	}

}
