package com.quavavel.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quavavel.model.DplusRecentMsgBean;
import com.quavavel.model.DplusShipBean;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.view.ShipInfoActivity;
import com.quavavel.view.UserService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Follow, group, D+ and photo calls. All block, so run them on worker threads, except subPhoto,
 * which does its own.
 */
public class RequestUtils {
    private static final String HOST = "http://open3.vesselmap.example";
    private static final String PICTURE_HOST = "http://open3.pictures.example";

    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sid", UserService.getInstance().sid);
        params.put("did", UserService.getInstance().getDid());
        return params;
    }

    private static String get(String path, HashMap<String, String> params) {
        return NetUtils.doGet(HOST + path, params);
    }

    // The reply's status, or -1 when there is no readable reply.
    private static int status(String res) {
        try {
            Integer status = JSON.parseObject(res).getInteger("status");
            return status == null ? -1 : status;
        } catch (Exception e) {
            return -1;
        }
    }

    // data.id of a successful reply, or "".
    private static String dataId(String res) {
        try {
            JSONObject o = JSON.parseObject(res);
            if (o.getIntValue("status") == 0) {
                String id = o.getJSONObject("data").getString("id");
                return id == null ? "" : id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // data as an array for a successful reply, else null.
    private static JSONArray dataArray(String res) {
        try {
            JSONObject o = JSON.parseObject(res);
            if (o.getIntValue("status") == 0) {
                return o.getJSONArray("data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The whole reply; status 100 means the session is gone. null when the request fails.
     */
    public static ShipGroupBean getGroup() {
        String res = get("/Follow/GetGroups", params());
        if (TextUtils.isEmpty(res)) return null;
        try {
            return JSON.parseObject(res, ShipGroupBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the new GroupID ("" on failure).
     */
    public static String addUserGroup(String sid, String name, String color) {
        HashMap<String, String> params = params();
        params.put("sid", sid);
        params.put("name", name);
        params.put("color", color);
        return dataId(get("/Follow/AddGroup", params));
    }

    public static int editGroup(String id, String groupName, String color) {
        HashMap<String, String> params = params();
        params.put("id", id);
        params.put("name", groupName);
        params.put("color", color);
        return status(get("/Follow/EditGroup", params));
    }

    public static int deleteGroup(String id) {
        HashMap<String, String> params = params();
        params.put("id", id);
        return status(get("/Follow/DeleteGroup", params));
    }

    /**
     * shipid is the ship's MMSI. Returns the new follow id, "11" at the follow limit, "" on
     * failure.
     */
    public static String addShip(String shipid, String groupid, String myshipname, String remark) {
        HashMap<String, String> params = params();
        params.put("mmsi", shipid);
        params.put("groupid", groupid);
        params.put("myshipname", myshipname);
        params.put("remark", remark);
        String res = get("/Follow/AddShip", params);
        if (status(res) == 11) return "11";
        return dataId(res);
    }

    /**
     * 0 on success, 1 on any failure.
     */
    public static int deleteShip(String id) {
        HashMap<String, String> params = params();
        params.put("id", id);
        return status(get("/Follow/DeleteShip", params)) == 0 ? 0 : 1;
    }

    /**
     * The raw JSON reply, "" on failure.
     */
    public static String editShip(String id, String mmsi, String groupid, String myshipname, String remark) {
        HashMap<String, String> params = params();
        params.put("id", id);
        params.put("mmsi", mmsi);
        params.put("groupid", groupid);
        params.put("myshipname", myshipname);
        params.put("remark", remark);
        return get("/Follow/EditShip", params);
    }

    public static ArrayList<DplusShipBean.DplusShip> getDplusShips() {
        ArrayList<DplusShipBean.DplusShip> list = new ArrayList<>();
        JSONArray data = dataArray(get("/Dplus/GetShips", params()));
        if (data != null) {
            list.addAll(data.toJavaList(DplusShipBean.DplusShip.class));
        }
        return list;
    }

    /**
     * Ids of the D+ ships with unread messages.
     */
    public static ArrayList<String> getDplusIsNewMsg() {
        ArrayList<String> list = new ArrayList<>();
        JSONArray data = dataArray(get("/Dplus/GetNewMsgShips", params()));
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                list.add(data.getString(i));
            }
        }
        return list;
    }

    /**
     * Newest first.
     */
    public static ArrayList<DplusRecentMsgBean.DplusRecentMsg> getDplusRecentMsg(String shipId) {
        ArrayList<DplusRecentMsgBean.DplusRecentMsg> list = new ArrayList<>();
        HashMap<String, String> params = params();
        params.put("shipid", shipId);
        JSONArray data = dataArray(get("/Dplus/GetRecentMsg", params));
        if (data != null) {
            list.addAll(data.toJavaList(DplusRecentMsgBean.DplusRecentMsg.class));
        }
        return list;
    }

    /**
     * msg comes URL-encoded already, so it goes into the url as it is.
     */
    public static int sendDplusMsg(String shipid, String msg) {
        HashMap<String, String> params = params();
        params.put("shipid", shipid);
        return status(NetUtils.doGet(HOST + "/Dplus/SendMsg?msg=" + msg, params));
    }

    public static int callDplusPos(String shipId) {
        HashMap<String, String> params = params();
        params.put("shipid", shipId);
        return status(get("/Dplus/CallPos", params));
    }

    /**
     * Uploads a ship photo (image is Base64 JPEG) on a worker thread, then reports to
     * ShipInfoActivity: 3 uploaded, 4 failed.
     */
    public static void subPhoto(String x, String y, String width, String height, String title, String time,
                                String type, String remark, String mmsi, String imo, String shipname, String image) {
        final HashMap<String, String> params = params();
        params.put("x", x);
        params.put("y", y);
        params.put("width", width);
        params.put("height", height);
        params.put("title", title);
        params.put("time", time);
        params.put("type", type);
        params.put("remark", remark);
        params.put("mmsi", mmsi);
        params.put("imo", imo);
        params.put("shipname", shipname);
        params.put("image", image);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int status = status(NetUtils.doPost(PICTURE_HOST + "/picture/upload", params));
                ShipInfoActivity activity = ShipInfoActivity.Instance;
                if (activity != null) {
                    activity.sendMessage(status == 0 ? 3 : 4);
                }
            }
        });
    }
}
