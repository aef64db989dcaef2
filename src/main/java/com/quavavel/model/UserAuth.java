package com.quavavel.model;

/**
 * 用户权限（GetAuthSpecify）。satellite：0 无，1 卫星船位，2 另可看卫星船名（船检）。
 */
public class UserAuth {
    public int status;
    public String msg;
    public Data data = new Data();

    public static class Data {
        public int satellite;
        public int dplusV3;
        public int trackdays = 30;
        public int chart;
    }

    public int getStatus() {
        return status;
    }

    public int getTrackdays() {
        return data.trackdays;
    }

    public boolean haveDplus() {
        return data.dplusV3 == 1;
    }

    public boolean haveSatellite() {
        return data.satellite >= 1;
    }

    public boolean haveGovernmentSatellite() {
        return data.satellite == 2;
    }
}
