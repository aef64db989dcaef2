package com.prilatec.common.location;

/**
 * Receives the fix elLocation got; location is the SDK's own location object.
 */
public interface elLocationListener {
    void onLocationChanged(double lat, double lng, Object location);
}
