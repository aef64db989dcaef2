/*
 * Wraps a Baidu LocationClient to deliver one position fix to an elLocationListener: the
 * constructor configures the client, start() begins scanning, and the first non-null result stops
 * the client and passes latitude, longitude and the raw BDLocation to the listener.
 */
package com.prilatec.common.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class elLocation implements BDLocationListener{

	private Context mContext;
	private elLocationListener mListener;

	LocationClient mLocClient;
	boolean mIsFirstLoc = true;// 是否首次定位
    /**
     * Lets start() ignore repeated calls while running; stop(), including the call made on each
     * received fix, clears it.
     */
    boolean mRuning = false;
    
    /**
     * Coordinate system requested from the SDK: "gcj02" unless the three-argument constructor
     * supplies another.
     */
    private String mCoorType = "gcj02";
    
    public elLocation(Context context, elLocationListener listener){
    	this.mContext = context;
    	this.mListener = listener;
    	
    	initLoc();
    }
    
    public elLocation(Context context, elLocationListener listener, String coorType){
    	this.mContext = context;
    	this.mListener = listener;
    	this.mCoorType = coorType;
    	
    	initLoc();
    }
    
    public void start(){
    	if(mRuning)
    		return;
    	
    	mRuning = true;
    	if(mLocClient != null)
    		mLocClient.start();
    }
    
    public void stop(){
    	if(mLocClient != null)
    		mLocClient.stop();
    	
    	mRuning = false;
    }
 
	private void initLoc() {
		mLocClient = new LocationClient(mContext);
		// 注册监听函数
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		// 打开GPS
		option.setOpenGps(true);
		// 设置坐标类型
		option.setCoorType(this.mCoorType);
		// 设置发起定位请求的间隔时间为1000ms
		option.setScanSpan(1000); 
		mLocClient.setLocOption(option);
	}

    /**
     * 定位SDK监听函数
     */
	@Override
	public void onReceiveLocation(BDLocation location) {

    	if (location == null)
            return;
    	
    	if (mIsFirstLoc) {
    		mIsFirstLoc = false;	
    	}
    	
	    // Scanning is set to repeat every 1000 ms, so stopping here makes each start() yield a
	    // single callback; call start() again for another fix.
	    stop();
	    
	    double lat = location.getLatitude();
	    double lng = location.getLongitude();
    	
	    //回调函数
	    if(mListener != null){
	    	mListener.onLocationChanged(lat, lng, location);
	    }
	}

	 
}
