/*
 * Sends the app's HTTP requests on background threads and hands results back to callers as Android
 * Handler messages, each identified by a numeric what code. Each instance method stores its
 * inputs, or a URL built from them, in fields of the one shared instance along with the caller's
 * Handler. It then starts a Runnable on a new Thread or on ThreadPool; the Runnable reads those
 * fields, calls NetUtils, parses the reply with fastjson or org.json and posts a success or
 * failure code. Track data arrives as Base64 text inside JSON, which httpGet turns into bytes and
 * queryTrackRunnable decodes record by record. The static ad and typhoon methods take their inputs
 * as parameters and do not use the shared fields.
 */
package com.quavavel.view;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.alibaba.fastjson.JSON;
import com.quavavel.base.App;
import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.model.AdInfoModel;
import com.quavavel.model.AdSplashModel;
import com.quavavel.model.ArchivesModel;
import com.quavavel.model.AreaMarkerBean;
import com.quavavel.model.BaseResultBean;
import com.quavavel.model.CurrVoyage;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.model.LineMarkerBean;
import com.quavavel.model.MarkerBean;
import com.quavavel.model.ShipBean;
import com.quavavel.model.TrackItem;
import com.quavavel.model.TyphoneListModel;
import com.quavavel.model.TyphoonDetailModel;
import com.quavavel.model.WeatherModel;
import com.quavavel.storage.Cache;
import com.quavavel.utils.InstallIdUtils;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ParseUtils;
import com.quavavel.utils.ThreadPool;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-request state in plain fields that the Runnables read on their own threads. A second
 * call of the same kind replaces the stored arguments and handler, so a running Runnable may read
 * values set by the later call.
 */
public class RequestData {
    /**
     * Inclusive time window copied from requestTrack; track records whose dateTime falls outside
     * it are dropped while decoding.
     */
    private long tmBegin;
    private long tmEnd;
    /**
     * Complete getTrack URL, including sid and did, built by requestTrack and read by
     * queryTrackRunnable.
     */
    private String urlAis;// 航迹url
    /**
     * Target for weather, archives, voyage, marker and logout results; every method that uses it
     * overwrites it with the latest caller's handler.
     */
    private Handler requestHandler;// 航迹、气象等其他信息的处理
    /**
     * Shared by requestShipByIdList and requestShipByShipId, so results of both arrive on
     * whichever handler was set last.
     */
    private Handler requestShipByIdListHandler; // 查询船id
    private Handler requestTrackHandler;//轨迹获取结果处理
    /**
     * Holds the ship's mmsi looked up through Cache.getShipById, not the id the caller passed in.
     */
    private String shipId; //船的mmsi号，航迹需要用mmsi为参数
    /**
     * Range bounds sent unchanged as the btime and etime query values by the history and current
     * voyage requests.
     */
    private long btime;
    private long etime;
    private String deviceinfo;
    private String deviceid;
    /**
     * Archive lookup inputs, stored by requestArchives for requestArchivesRunnable.
     */
    String mmsi;
    String imo;
    String callsign;
    String shipname;
    /**
     * Coordinates shared by requestWeather and uploadUserInfo; each of these calls overwrites
     * both.
     */
    String lng;
    String lat;
    String weatherTime;
    private String username;
    /**
     * Set only by requestShipByShipIdRunnable while MapManager.isSearch is true, to the shipid of
     * the first ship returned.
     */
    public static String oneShipId;

    private static RequestData ourInstance = null;

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    static RequestData getInstance() {
        if (ourInstance == null) {
            ourInstance = new RequestData();
        }
        return ourInstance;
    }

    private RequestData() {

    }

    /**
     * Fetches the user's ship list, decodes its Base64 payload through ParseShip and caches it. On
     * a non-empty list it sends 0. On status 100 it sends what 100 with the server msg. Any other
     * outcome, including an exception, sends no message.
     */
    private Runnable requestShipByIdListRunnable = new Runnable() {
        @Override
        public void run() {
            int status = -1;
            String msg = "";
            int succ = 0;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("sid", UserService.getInstance().sid);
                params.put("did", UserService.getInstance().getDid());
                params.put("v", "2");
                String url = "http://open3.vesselmap.example/ship/getShips?";
                String resp = NetUtils.doPost(url, params);
                JSONObject object = new JSONObject(resp);
                status = object.getInt("status");
                List<ShipBean.ShipM> data = null;
                if (status == 0) {
                    String base64data = object.getJSONObject("data").getString("base64");
                    // An empty Base64 string leaves data null, so the cache calls below receive
                    // null and succ stays 0.
                    if (!base64data.isEmpty()) {
                        data = ParseShip.parseUserShips(base64data);// 解析base64
                    }

                    if (data != null && data.size() != 0) {
                        succ = 1;
                    } else {
                        succ = 0;
                    }
                } else {
                    succ = 0;
                }
                // Reading msg throws if the key is absent, and that skips both cache updates,
                // because they sit inside the same try.
                msg = object.getString("msg");
                // Both caches are refreshed whenever parsing gets this far, even when the status
                // is not 0 and data is still null.
                Cache.updateShipDetailsOpenAPI(data);
                Log.e("auok", "set follow mmsi2shipid");
                Cache.setFollowMMSI2ShipIDMap(data);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A non-empty list is reported before the status check, so status 100 is only seen
            // when no ships were decoded.
            if (succ != 0) {
                requestShipByIdListHandler.sendEmptyMessage(0);
            } else if (status == 100) {
                Message m = requestShipByIdListHandler.obtainMessage();
                m.what = 100;
                m.obj = msg;
                requestShipByIdListHandler.sendMessage(m);
            }
        }
    };

    /**
     * Callers receive 0 on success or 100 with a message; no other result is ever posted.
     */
    void requestShipByIdList(Handler handler) {
        this.requestShipByIdListHandler = handler;
        new Thread(requestShipByIdListRunnable).start();
    }

    private String requestShipId = "";
    /**
     * Fetches one ship by requestShipId, with the terminal id taken from Cache.getDPlusShipCommId,
     * and merges it into the ship cache. It replies 100 with msg when the session status is 100,
     * 103 when at least one ship came back, and 1 otherwise.
     */
    private Runnable requestShipByShipIdRunnable = new Runnable() {
        @Override
        public void run() {
            String msg = "";
            int succ = 0;
            int status = -1;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("shipid", requestShipId);
                params.put("sid", UserService.getInstance().sid);
                String did = UserService.getInstance().getDid();

                String commID = Cache.getDPlusShipCommId(requestShipId);
                params.put("did", did);
                params.put("terminalid", commID);

                params.put("v", "2");
                String url = "http://open3.vesselmap.example/ship/getship?";
                String resp = NetUtils.doPost(url, params);
                JSONObject object = new JSONObject(resp);
                status = object.getInt("status");
                msg = object.getString("msg");
                ShipBean shipBean = null;
                if (status == 0) {
                    String base64data = object.getJSONObject("data").getString("base64");
                    String jsonStr = ParseShip.parseBase64(base64data);// 解析base64
                    // When the decoded JSON text is empty, shipBean stays null, the following
                    // dereferences throw, and the catch leaves succ at 0, so the handler gets 1.
                    if (!jsonStr.isEmpty()) {
                        shipBean = JSON.parseObject(jsonStr, ShipBean.class);
                    }
                }
                if (MapManager.isSearch) {
                    oneShipId = shipBean.getData().get(0).getShipid();
                }
                Cache.updateShipDetailsOpenAPI(shipBean.getData());
                if (shipBean.getData().size() != 0) {
                    succ = 1;
                } else {
                    succ = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Status 100 is checked first, so it wins over a successful parse.
            if (status == 100) {
                Message m = requestShipByIdListHandler.obtainMessage();
                m.what = 100;
                m.obj = msg;
                requestShipByIdListHandler.sendMessage(m);
            } else if (succ != 0) {
                requestShipByIdListHandler.sendEmptyMessage(103);
            } else {
                requestShipByIdListHandler.sendEmptyMessage(1);
            }
        }
    };

    void requestShipByShipId(String shipid, Handler handler) {
        this.requestShipByIdListHandler = handler;
        this.requestShipId = shipid;
        new Thread(requestShipByShipIdRunnable).start();
    }

    /**
     * Used only inside the synchronized getForecastTime, so two request threads never format with
     * it at the same moment; SimpleDateFormat keeps internal state while formatting.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The weatherTime argument is stored, but requestWeatherRunnable replaces it with
     * getForecastTime before building the URL.
     */
    void requestWeather(Handler handler, String weatherTime, String lng, String lat) {
        this.requestHandler = handler;
        this.weatherTime = weatherTime;
        this.lng = lng;
        this.lat = lat;
        new Thread(requestWeatherRunnable).start();
    }

    /**
     * Asks for point weather at the current forecast slot. It posts 2 with the parsed
     * WeatherModel, or 3 if any step throws.
     */
    private Runnable requestWeatherRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                weatherTime = getForecastTime();
                StringBuffer sb = new StringBuffer();
                sb.append("http://open3.vesselmap.example/QiXiang/Point?");
                sb.append("forecasttime=");
                sb.append(weatherTime);
                sb.append("&x=");
                sb.append(lng);
                sb.append("&y=");
                sb.append(lat);
                // 日志中不输出sid和did
                String logUrl = sb.toString();
                sb.append("&sid="+UserService.getInstance().sid);
                sb.append("&did="+UserService.getInstance().did);
                Log.e("weather", logUrl);
                String url = sb.toString();
                String value = NetUtils.doGet(url);
                WeatherModel weatherModel = JSON.parseObject(value, WeatherModel.class);
                Message m = requestHandler.obtainMessage();
                m.what = 2;
                m.obj = weatherModel;
                requestHandler.sendMessage(m);
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(3);
            }
        }
    };

    /**
     * Rounds the current time to a slot hour of the form 3k+2, using the hour plus one; minutes
     * and seconds become zero. At 13:40 the hour plus one is 14, 14/3 is 4 and 4*3+2 gives
     * 14:00:00. At 11:10 the same steps give 12, then 4, then 14:00. At 23:30 they give 24, then
     * 8, then hour 26, which Date normalises to 02:00 on the next day.
     */
    private synchronized String getForecastTime() {
        Date date = new Date();
        date.setMinutes(0);
        date.setSeconds(0);
        int hours = date.getHours() + 1;
        int lx = hours / 3;
        date.setHours(lx * 3 + 2);
        return sdf.format(date);
    }

    public void requestArchives(Handler handler, String mMmsi, String mImo, String mCallsign, String mShipname) {
        this.requestHandler = handler;
        this.mmsi = mMmsi;
        this.imo = mImo;
        this.callsign = mCallsign;
        this.shipname = mShipname;
        new Thread(requestArchivesRunnable).start();
    }

    /**
     * Looks up archive records by mmsi, imo, callsign and ship name. It posts 4 with the data list
     * when that list is non-empty, and 5 on an empty list, a null list or any exception.
     */
    private Runnable requestArchivesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("http://open3.vesselmap.example/ship/GetIHSData?");
                sb.append("mmsi=");
                sb.append(mmsi);
                sb.append("&imo=");
                sb.append(imo);
                sb.append("&callsign=");
                // String.valueOf turns a null callsign into the text "null" before encoding; mmsi
                // and imo are appended without encoding.
                sb.append(URLEncoder.encode(String.valueOf(callsign)));
                sb.append("&shipname=");
                sb.append(URLEncoder.encode(String.valueOf(shipname)));
                sb.append("&sid="+UserService.getInstance().sid);
                sb.append("&did="+UserService.getInstance().did);
                String res = sb.toString();
                String value = NetUtils.doGet(res);
                ArchivesModel archivesModel = JSON.parseObject(value, ArchivesModel.class);
                if (archivesModel.data != null && archivesModel.data.size() > 0) {
                    Message m = requestHandler.obtainMessage();
                    m.what = 4;
                    m.obj = archivesModel.data;
                    requestHandler.sendMessage(m);
                } else {
                    requestHandler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(5);
            }
        }
    };

    /**
     * Reports the user's device info and location; the request runs on ThreadPool, its reply is
     * ignored, and no handler is involved.
     */
    public void uploadUserInfo(String username, String deviceinfo, final String lng, final String lat, final String deviceid) {
        this.username = username;
        this.deviceinfo = deviceinfo;
        this.deviceid = deviceid;
        this.lng = lng;
        this.lat = lat;
        ThreadPool.execute(uploadUserInfoRunnable);
    }

    /**
     * The lng and lat read here are the shared fields, so a requestWeather call made before this
     * runs changes the coordinates that are sent.
     */
    private Runnable uploadUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("http://open3.vesselmap.example/auth/location?");
                sb.append("username=");
                sb.append(URLEncoder.encode(username));
                sb.append("&dinfo=");
                sb.append(URLEncoder.encode(deviceinfo));
                sb.append("&sid="+UserService.getInstance().sid);
                sb.append("&lng=");
                sb.append(lng);
                sb.append("&lat=");
                sb.append(lat);
                sb.append("&did=");
                sb.append(deviceid);
                String res = sb.toString();
                NetUtils.doGet(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resolves the id to an mmsi on the calling thread before starting the request thread;
     * Cache.getShipById must return a ship for this id.
     */
    public void requestHistoryTrack(Handler handler, String id, long btime, long etime) {
        this.shipId = Cache.getShipById(id).mmsi;
        this.btime = btime;
        this.etime = etime;
        this.requestHandler = handler;
        new Thread(requestHistoryTrackRunnable).start();
    }

    /**
     * Fetches historical voyages. When status is 0 and data is present, it runs preData on the
     * result and posts 1004 with historyVoyage.data. Otherwise, or on any exception, it posts
     * 1001.
     */
    private Runnable requestHistoryTrackRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                HashMap t = new HashMap();
                t.put("sid",UserService.getInstance().sid);
                t.put("did",UserService.getInstance().getDid());
                t.put("mmsi",shipId);
                t.put("btime",btime+"");
                t.put("etime",etime+"");
                String url = "http://open3.vesselmap.example/Ship/HistoryVoyage";
                String str = NetUtils.doGet(url,t);
                HistoryVoyage historyVoyage = JSON.parseObject(str, HistoryVoyage.class);
                if(historyVoyage.status == 0 && historyVoyage.data != null){
                    // Runs before the message is sent, so the handler receives data that preData
                    // has already processed.
                    historyVoyage.preData();
                    Message m = requestHandler.obtainMessage();
                    m.what = 1004;
                    m.obj = historyVoyage.data;
                    requestHandler.sendMessage(m);
                }else{
                    requestHandler.sendEmptyMessage(1001);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(1001);
            }
        }
    };
    /**
     * Same lookup and field setup as requestHistoryTrack, but the reply comes from the current
     * voyage request.
     */
    void requestCurrVoyage(Handler handler, String id, long btime, long etime){
        this.shipId = Cache.getShipById(id).mmsi;
        this.btime = btime;
        this.etime = etime;
        this.requestHandler = handler;
        new Thread(requestCurrVoyageRunnable).start();
    }

    /**
     * Posts 1004 with the voyage data on status 0, 100 with the server msg on status 100, and 1001
     * for other statuses or any exception. Unlike the history request, it calls no preData step.
     */
    private Runnable requestCurrVoyageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                HashMap t = new HashMap();
                t.put("sid",UserService.getInstance().sid);
                t.put("did",UserService.getInstance().getDid());
                t.put("mmsi",shipId);
                t.put("btime",btime+"");
                t.put("etime",etime+"");
                String url = "http://open3.vesselmap.example/Ship/CurrVoyage";
                String str = NetUtils.doGet(url,t);
                CurrVoyage currVoyage = JSON.parseObject(str, CurrVoyage.class);
                if(currVoyage.status == 0 && currVoyage.data != null){
                    Message m = requestHandler.obtainMessage();
                    m.what = 1004;
                    m.obj = currVoyage.data;
                    requestHandler.sendMessage(m);
                }else if(currVoyage.status == 100){
                    Message m = requestHandler.obtainMessage();
                    m.what = 100;
                    m.obj = currVoyage.msg;
                    requestHandler.sendMessage(m);
                }else{
                    requestHandler.sendEmptyMessage(1001);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(1001);
            }
        }
    };

    /**
     * Builds the track URL on the calling thread from the ship's mmsi, the time range, sid, did
     * and terminal id. It stores the range for filtering, then starts queryTrackRunnable, whose
     * results go to requestTrackHandler.
     */
    public void requestTrack(String id, long btime, long etime, Handler handler, String terminalId) {
        String shipId = Cache.getShipById(id).mmsi;
        this.requestTrackHandler = handler;
        String sid = UserService.getInstance().sid;

        String commID = Cache.getDPlusShipCommId(id);
        StringBuffer sb = new StringBuffer();
        sb.append("http://open3.vesselmap.example/");
        sb.append("/ship/getTrack?mmsi=")
                .append(shipId)
                .append("&btime=")
                .append(btime)
                .append("&etime=")
                .append(etime)
                .append("&src=0")
                .append("&sid=")
                .append(sid)
                .append("&did=" + UserService.getInstance().did)
                .append("&terminalid=" + commID)
                .append("&v=2");
        // Held in a field because queryTrackRunnable takes no arguments; a later requestTrack call
        // replaces it.
        urlAis = sb.toString();
        this.tmBegin = btime;
        this.tmEnd = etime;

        new Thread(queryTrackRunnable).start();
    }

    /**
     * Decodes the binary track: a little-endian int16 status, then a uint32 record count, then
     * records of 23 bytes each. It keeps only records inside [tmBegin, tmEnd], sorts them by time
     * and posts 1000 with the list. When nothing is kept it posts 100 for a status of 100, and
     * 1001 otherwise; any exception also gives 1001.
     */
    private Runnable queryTrackRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                List<TrackItem> outList = new ArrayList<>();
                byte[] data = httpGet(urlAis);
                int ret = 0;

                // A null result from httpGet, or fewer than two bytes, leaves ret at 0 and the
                // list empty, which ends in 1001.
                if (data != null && data.length >= 2) {
                    int len = data.length;
                    int pos = 0;
                    // For status values other than 0, httpGet packs the status into these two
                    // bytes; for example 100 arrives as {100, 0} and reads back as 100.
                    ret = ParseUtils.readInt16LE(data, pos);
                    pos += 2;
                    if (ret == 0) {
                        int nTrack = ParseUtils.readUInt32LE(data, pos);
                        pos += 4;

                        if (nTrack > 0) {
                            for (int i = 0; i < nTrack; i++) {
                                TrackItem ti = new TrackItem();
                                ti.dateTime = ParseUtils.readInt32LE(data, pos);
                                pos += 4;
                                int lon = ParseUtils.readInt32LE(data, pos);
                                pos += 4;
                                int lat = ParseUtils.readInt32LE(data, pos);
                                pos += 4;
                                // Coordinates are stored in millionths of a degree; for example
                                // 31230000 becomes 31.23. The LatLng constructor takes latitude
                                // first, unlike the wire order.
                                ti.setLatLng(new LatLng(lat / 1000000., lon / 1000000.));

                                int sog = ParseUtils.readUInt16LE(data, pos);
                                // The raw value is divided by 514, so 1028 becomes 2.0; any raw
                                // value of 52576 or more is stored as -1.
                                double coef = sog / 514.;
                                if (sog >= 52576)
                                    coef = -1;
                                pos += 2;
                                ti.sog = coef;

                                // Stored in hundredths; for example 27050 becomes 270.5. Heading
                                // below uses the same scaling.
                                double cog = ParseUtils.readUInt16LE(data, pos) / 100.;
                                pos += 2;
                                ti.cog = cog;

                                double hdg = ParseUtils.readUInt16LE(data, pos) / 100.;

                                pos += 2;
                                ti.hdg = hdg;

                                // These three bytes are skipped without being read; the record's
                                // type byte follows them.
                                pos += 3;

                                // Maps the type byte to 2 for 11, 1 for 1, and 0 for any other
                                // value.
                                int dataType = ParseUtils.readByte(data, pos);
                                if (dataType == 11)
                                    ti.dataType = 2;
                                else if (dataType == 1)
                                    ti.dataType = 1;
                                else
                                    ti.dataType = 0;

                                // The position has already moved past the whole record at this
                                // point, so the continue below drops a record without breaking the
                                // alignment of the next one.
                                pos++;

                                if (ti.dateTime < tmBegin || ti.dateTime > tmEnd)// 过滤掉不符合时间的航迹
                                    continue;

                                outList.add(ti);
                            }
                        }
                    }
                }

                // A reply that parsed correctly but had every record filtered out also reaches the
                // 1001 branch, because ret is 0 in that case.
                if (outList.size() > 0) {
                    //从小到大排序
                    Collections.sort(outList, new Comparator<TrackItem>() {
                        @Override
                        public int compare(TrackItem o1, TrackItem o2) {
                            if (o1.dateTime > o2.dateTime) {
                                return 1;
                            } else if (o1.dateTime == o2.dateTime) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }

                    });

                    Message m = new Message();
                    m.what = 1000;
                    m.obj = outList;

                    requestTrackHandler.sendMessage(m);

                } else if (ret == 100) {
                    Message m = requestTrackHandler.obtainMessage();
                    m.what = 100;
                    m.obj = "";
                    requestTrackHandler.sendMessage(m);
                } else
                    requestTrackHandler.sendEmptyMessage(1001);
            } catch (Exception e) {
                requestTrackHandler.sendEmptyMessage(1001);
            }
        }
    };

    /**
     * Loads the user's point markers; it posts 2000 with the MarkerBean on status 0, and 2002 for
     * any other status or any exception.
     */
    private Runnable requestMarkersRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                HashMap<String, String> params = new HashMap<>();
                String sid = UserService.getInstance().sid;

                params.put("sid", sid);
                String url = "http://open3.vesselmap.example/Marker/GetUserMarkerList";
                String value = NetUtils.doGet(url, params);
                MarkerBean markerBean = JSON.parseObject(value, MarkerBean.class);
                if (markerBean.status == 0) {
                    Message m = requestHandler.obtainMessage();
                    m.what = 2000;
                    m.obj = markerBean;
                    requestHandler.sendMessage(m);
                } else {
                    requestHandler.sendEmptyMessage(2002);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(2002);
            }
        }
    };

    void requestMarkers(Handler handler) {
        this.requestHandler = handler;
        new Thread(requestMarkersRunnable).start();
    }

    /**
     * Loads the user's area markers; it posts 2003 on status 0, and 2004 for any other status or
     * any exception.
     */
    private Runnable requestAreaMarkersRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                HashMap<String, String> params = new HashMap<>();
                String sid = UserService.getInstance().sid;
                params.put("sid", sid);
                String url = "http://open3.vesselmap.example/Marker/GetUserAreaList";
                String value = NetUtils.doGet(url, params);
                AreaMarkerBean areaMarkerBean = JSON.parseObject(value, AreaMarkerBean.class);
                if (areaMarkerBean.status == 0) {
                    Message m = requestHandler.obtainMessage();
                    m.what = 2003;
                    m.obj = areaMarkerBean;
                    requestHandler.sendMessage(m);
                } else {
                    requestHandler.sendEmptyMessage(2004);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(2004);
            }
        }
    };

    public void requestAreaMarkers(Handler handler) {
        this.requestHandler = handler;
        new Thread(requestAreaMarkersRunnable).start();
    }

    /**
     * Loads the user's line markers; it posts 2005 on status 0, and 2006 for any other status or
     * any exception.
     */
    private Runnable requestLineMarkersRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                HashMap<String, String> params = new HashMap<>();
                String sid = UserService.getInstance().sid;
                params.put("sid", sid);
                String url = "http://open3.vesselmap.example/Marker/GetUserLineList";
                String value = NetUtils.doGet(url, params);
                LineMarkerBean lineMarkerBean = JSON.parseObject(value, LineMarkerBean.class);
                if (lineMarkerBean.status == 0) {
                    Message m = requestHandler.obtainMessage();
                    m.what = 2005;
                    m.obj = lineMarkerBean;
                    requestHandler.sendMessage(m);
                } else {
                    requestHandler.sendEmptyMessage(2006);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(2006);
            }
        }
    };

    public void requestLineMarkers(Handler handler) {
        this.requestHandler = handler;
        new Thread(requestLineMarkersRunnable).start();
    }

    /**
     * Sends the logout request, with did taken from InstallIdUtils instead of UserService. It
     * posts 0 with the result on status 0, and 1 for any other status or any exception.
     */
    private Runnable exitRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                HashMap<String, String> params = new HashMap<>();
                String sid = UserService.getInstance().sid;
                params.put("sid", sid);
                params.put("did", InstallIdUtils.getId(App.getInstance()));
                String url = "http://open3.vesselmap.example/auth/logout";
                String value = NetUtils.doGet(url, params);
                BaseResultBean baseResultBean = JSON.parseObject(value, BaseResultBean.class);
                if (baseResultBean.status == 0) {
                    Message m = requestHandler.obtainMessage();
                    m.what = 0;
                    m.obj = baseResultBean;
                    requestHandler.sendMessage(m);
                } else {
                    requestHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                requestHandler.sendEmptyMessage(1);
            }
        }
    };

    public void exit(Handler handler) {
        this.requestHandler = handler;
        new Thread(exitRunnable).start();
    }

    /**
     * 发送get请求
     */
    private byte[] httpGet(String urlString) {
        try {
            String resp = NetUtils.doGet(urlString);
            JSONObject object = new JSONObject(resp);
            int status = object.getInt("status");
            if (status == 0) {
                String base64data = object.getJSONObject("data").getString("base64");
                return ParseShip.parseBase64ToByte(base64data);// 解析base64为二进制数据
            }
            // 其他状态按二进制数据的格式交出(前两字节为状态)，如100会话失效
            return new byte[]{(byte) status, (byte) (status >> 8)};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts 3 with the ad link only when isShow is 1 and a non-empty url is present. Every other
     * reply, including an empty response or malformed JSON, sends nothing.
     */
    public static void reqAd(final Handler handler) {

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                String url = "http://open3.vesselmap.example/Advert/GetConfig?did="+UserService.getInstance().getDid();
                String res = NetUtils.doGet(url);
                Log.d("reqAd", res);
                if (!TextUtils.isEmpty(res)) {
                    try {
                        JSONObject object = new JSONObject(res);
                        if (object.has("status") && object.getInt("status") == 0 && object.has("data")) {
                            JSONObject data = object.getJSONObject("data");
                            int isShow = 0;
                            String linkUrl = "";
                            if (data.has("isShow")) {
                                isShow = data.getInt("isShow");
                            }
                            if (data.has("url")) {
                                linkUrl = data.getString("url");
                            }

                            if (isShow == 1 && !TextUtils.isEmpty(linkUrl)) {
                                Message m = handler.obtainMessage();
                                m.what = 3;
                                m.obj = linkUrl;
                                m.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Requests splash ads sized to the display, downloads each ad image and swaps its imgurl for
     * the image's Base64 text, then saves the model through save2Sp. Nothing is saved when parsing
     * fails, the status is not 0 or the list is empty.
     */
    static void reqAdSplash(final Activity context) {

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("sid", UserService.getInstance().sid);
                params.put("did", UserService.getInstance().getDid());
                Display display = context.getWindowManager().getDefaultDisplay();// 得到显示屏
                int h = display.getHeight();// 获取高度
                int width = display.getWidth();// 获取宽度
                params.put("height", h+"");
                params.put("width", width+"");
                String url = "http://open3.vesselmap.example/Advert/GetSplash";
                String res = NetUtils.doGet(url,params);
                Log.e("reqAdSplash", res);
                if (!TextUtils.isEmpty(res)) {
                    AdSplashModel data = null;
                    try {
                        data = JSON.parseObject(res, AdSplashModel.class);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(data!=null && data.status ==0) {
                        if (data.data != null && data.data.size() > 0) {

                            for (int i = 0; i < data.data.size(); i++) {
                                AdSplashModel.DataBean dataBean = data.data.get(i);
                                if (dataBean.imgurl != null) {
                                    byte[] img = NetUtils.doGetBytes(dataBean.imgurl);
                                    // A failed or empty download stores an empty string, so later
                                    // readers of imgurl see either Base64 image data or "".
                                    if (img != null && img.length > 0) {
                                        dataBean.imgurl = Base64.encodeToString(img, Base64.DEFAULT);
                                    }else{
                                        dataBean.imgurl = "";
                                    }
                                }
                            }
                            data.save2Sp(context);
                        }
                    }
                }
            }
        });
    }

    /**
     * Logs one ad event, with the device model and the fields of adm, on ThreadPool; the reply is
     * ignored.
     */
    public static void subAdInfo(final AdInfoModel adm){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("sid", UserService.getInstance().sid);
                params.put("did", UserService.getInstance().getDid());
                String model_name = Build.MODEL;
                params.put("model", model_name);
                params.put("lon", adm.lon);
                params.put("lat", adm.lat);
                params.put("event", adm.event);
                params.put("eventdesc", adm.eventdesc);
                params.put("advertid", adm.advertid);
                params.put("time", adm.time);
                NetUtils.doGet("http://open3.vesselmap.example/Advert/Log?", params);
            }
        });
    }

    /**
     * Posts 2 with the typhoon list, then schedules one detail request per entry. Because the list
     * message is queued before any detail task is submitted, the handler sees the list before any
     * detail, which arrives as message 1. An empty list or a parse failure posts nothing.
     */
    static void getTyphoonList(final Handler handler){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://open3.vesselmap.example/QiXiang/TyphoonList";
                HashMap params = new HashMap();
                params.put("type", "1");
                params.put("did", UserService.getInstance().getDid());
                String res = NetUtils.doGet(url, params);
                Log.e("typhoon", res);
                if (!TextUtils.isEmpty(res)){
                    TyphoneListModel model;
                    try {
                        model = JSON.parseObject(res, TyphoneListModel.class);
                        if (model != null && model.data != null && !model.data.isEmpty()){
                            Message m = handler.obtainMessage();
                            m.what = 2;
                            m.obj = model;
                            handler.sendMessage(m);
                            for (TyphoneListModel.DataBean d: model.data){
                                getTyphoonDetail(d.id, handler);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches one typhoon's detail and posts 1 with the model only when its data is non-empty;
     * failures are printed and not reported.
     */
    private static void getTyphoonDetail(final String id, final Handler handler){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://open3.vesselmap.example/QiXiang/TyphoonDetail";
                HashMap params = new HashMap();
                params.put("id", id);
                params.put("did", UserService.getInstance().getDid());
                String res = NetUtils.doGet(url, params);
                if (!TextUtils.isEmpty(res)){
                    TyphoonDetailModel model;
                    try {
                        model = JSON.parseObject(res, TyphoonDetailModel.class);
                        if (model != null && model.data != null && !model.data.isEmpty()){
                            Message m = handler.obtainMessage();
                            m.what = 1;
                            m.obj = model;
                            handler.sendMessage(m);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });
    }
}
