// Stand-in for the Baidu location SDK's LocationClient, handing on to Android's LocationManager: while
// started it gives the registered listeners the last known GPS fix (when GPS is on in the options),
// else the last known network fix, on the main looper; nothing while there is no fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {

	private final LocationManager mManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			Location fix = mOption.openGps ? lastFix(LocationManager.GPS_PROVIDER) : null;
			if (fix == null) {
				fix = lastFix(LocationManager.NETWORK_PROVIDER);
			}
			if (fix != null) {
				BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);// a listener may stop() the client here
				}
			}
			if (mStarted && mOption.scanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mScan);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	/** null when the provider has no fix, is missing, or location permission is not granted. */
	private Location lastFix(String provider) {
		try {
			return mManager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
