/*
 * Main map screen. It restores the saved centre and zoom and adds a drawing overlay and a ship
 * overlay to the map view. Followed ships, markers, typhoon tracks and the selected ship's track
 * are kept in fields that the drawing overlay reads on every redraw. Network replies come back as
 * messages to four handlers, whose cases store results, refresh the ship panel or open follow-up
 * screens; stored results appear once the map is invalidated. Followed ships are re-requested
 * every minute, location fixes recentre the map while following is on, and onPause saves the view
 * for the next launch.
 */
package com.quavavel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.location.elLocation;
import com.prilatec.common.location.elLocationListener;
import com.prilatec.common.update.Upgrade;
import com.quavavel.android.R;
import com.quavavel.base.BaseActivity;
import com.quavavel.consts.Consts;
import com.quavavel.mapsdk.geometry.BoundingBox;
import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.overlay.Marker;
import com.quavavel.mapsdk.overlay.Overlay;
import com.quavavel.mapsdk.views.MapView;
import com.quavavel.mapsdk.views.util.Projection;
import com.quavavel.model.AdInfoModel;
import com.quavavel.model.AreaMarkerBean;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.model.LineMarkerBean;
import com.quavavel.model.MarkerBean;
import com.quavavel.model.Port;
import com.quavavel.model.SearchBean;
import com.quavavel.model.SelectSettingModel;
import com.quavavel.model.ShareBean;
import com.quavavel.model.Ship;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.model.TrackItem;
import com.quavavel.model.TyphoonDetailModel;
import com.quavavel.provider.Provider;
import com.quavavel.provider.ProviderManager;
import com.quavavel.storage.Cache;
import com.quavavel.storage.PortCache;
import com.quavavel.utils.Distance;
import com.quavavel.utils.MyUtil;
import com.quavavel.utils.RequestUtils;
import com.quavavel.utils.ThreadPool;
import com.quavavel.utils.TimeUtils;
import com.umeng.socialize.ShareAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图主界面：船舶、轨迹、航次、台风、标注、港口与定位。
 * RequestData的回复按what码分到四个Handler，避免相同what码互相冲突。
 */
public class MapActivity extends BaseActivity implements View.OnClickListener, elLocationListener {
    /**
     * Static handle to the live instance, set in onCreate. onDestroy clears it only if it still
     * points here, so destroying an older instance does not wipe a newer one's value.
     */
    static MapActivity mapContext;
    /**
     * Copied from the saved show-all-ships setting each time applyLayers runs.
     */
    static boolean isShowAllShip;
    /**
     * Toggled by the measure button. While true, MapLayer's tap handler adds measuring points and
     * consumes the tap.
     */
    static boolean isMeasure;
    /**
     * When true at onResume, the ship filter is re-applied once and the flag is cleared.
     */
    static boolean isUpdateFilterShip;

    /**
     * Compared with the selected ship by the speed button, so a drawn track is reused only when it
     * belongs to that ship.
     */
    String shipId = "";//显示轨迹的船
    boolean isMapMoveAndUpdata;//刷新船位时地图跟随选中的船

    /**
     * Interval of the followed-ship poll: 60 × 1000 ms is one minute.
     */
    private static final long REFRESH_TIME = 60 * 1000;
    private MapView mapView;
    private ShipOverlay shipOverlay;
    private DisWindow disWindow;
    private elLocation mLocation;
    private boolean isLocation = true;//定位后是否移动地图
    private boolean isShowSpeed;//轨迹返回后打开航速分析
    private Ship selectShip;
    private View shipPanel, layersPanel, tvLoan;
    private TextView tvShipName, tvMmsi, tvSpeed, tvCourse, tvTime, tvProvider;
    private Provider provider;
    /**
     * Filled by handler message 3, the same message that makes the loan button visible.
     */
    private String loanUrl;

    /**
     * Non-null means MapLayer draws a track. closeShipInfo clears it, and the speed button checks
     * it before reusing a track.
     */
    private List<TrackItem> track;
    /**
     * Points tapped in measure mode, in tap order. Both the drawn line and the summed distance
     * follow this order.
     */
    private final List<LatLng> measurePoints = new ArrayList<>();
    /**
     * Keyed by typhoon id. Insertion order sets drawing order, and a repeated id replaces the
     * earlier track in place.
     */
    private final Map<String, TyphoonDetailModel> typhoons = new LinkedHashMap<>();
    /**
     * Latest marker, area and line replies. Each is null until its reply arrives and again after
     * clearMap.
     */
    private MarkerBean marks;
    private AreaMarkerBean areas;
    private LineMarkerBean lines;

    /** 界面消息201/202/301，台风1/2，借款广告3 */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A ship picked elsewhere: location following stops so the next fix does not pull
                // the map away, and isMapMoveAndUpdata makes later refreshes keep the map on the
                // selected ship.
                case 201:
                    closeLocation();
                    isMapMoveAndUpdata = true;
                    RequestData.getInstance().requestShipByShipId((String) msg.obj, shipHandler);
                    break;
                case 202:
                    // A searched port: moveTo centres on it at zoom 11 and also turns off location
                    // following.
                    SearchBean.Port port = (SearchBean.Port) msg.obj;
                    moveTo(new LatLng(port.lat, port.lon), 11);
                    break;
                case 301:
                    share((ShareBean) msg.obj);
                    break;
                case 2:
                    typhoons.clear();//新的台风列表，随后逐个收到轨迹
                    break;
                case 1:
                    TyphoonDetailModel detail = (TyphoonDetailModel) msg.obj;
                    // Each detail is keyed by the id of its first point, so a second detail for
                    // the same typhoon overwrites the first.
                    typhoons.put(detail.data.get(0).id, detail);
                    mapView.invalidate();
                    break;
                case 3:
                    loanUrl = (String) msg.obj;
                    tvLoan.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /** 关注船列表0/100，单船查询103/1/100 */
    private final Handler shipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Followed ships refreshed. The filter is re-applied to the updated cache. The
                // selected ship is looked up again by id, so the open panel and the follow-centre
                // use its latest position.
                case 0:
                    applyFilter();
                    if (selectShip != null) {
                        Ship ship = Cache.getShipById(selectShip.shipId);
                        if (ship != null) {
                            if (shipPanel.getVisibility() == View.VISIBLE) getShipInfo(ship);
                            if (isMapMoveAndUpdata) mapView.setCenter(ship.getLatLng());
                        }
                    }
                    mapView.invalidate();
                    break;
                case 103:
                    // Acts only while MapManager.isSearch is set and clears it at once, so one
                    // search gives one jump; otherwise the reply is ignored.
                    if (!MapManager.isSearch) break;
                    MapManager.isSearch = false;
                    applyFilter();
                    // The searched ship is marked selected in the cache before the map centres on
                    // it and its panel opens.
                    Cache.selectShip(RequestData.oneShipId);
                    Ship ship = Cache.getShipById(RequestData.oneShipId);
                    mapView.setCenter(ship.getLatLng());
                    getShipInfo(ship);
                    mapView.invalidate();
                    break;
                case 1:
                    MyUtil.show(MapActivity.this, "未查到该船船位");
                    break;
                case 100:
                    showLoginDialog((String) msg.obj);
                    break;
            }
        }
    };

    /** 轨迹1000/1001/100 */
    private final Handler trackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Stored for MapLayer, which draws it on the next invalidate.
                    track = (List<TrackItem>) msg.obj;
                    mapView.invalidate();
                    // The speed button sets isShowSpeed when it has to fetch a track first, so the
                    // chart opens as soon as that track arrives.
                    if (isShowSpeed) {
                        isShowSpeed = false;
                        showSpeed();
                    }
                    break;
                case 1001:
                    // Both failure cases clear the pending flag, so a later unrelated track does
                    // not open the speed chart.
                    isShowSpeed = false;
                    MyUtil.show(MapActivity.this, "该时间段内无轨迹");
                    break;
                case 100:
                    isShowSpeed = false;
                    MyUtil.show(MapActivity.this, "请登录后查看轨迹");
                    break;
            }
        }
    };

    /** 航次1004/1001/100，标注2000/2003/2005（共用RequestData.requestHandler的请求） */
    private final Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1004:
                    // Opens the voyage list with request code 1004. A card chosen there comes back
                    // as result 10, which onActivityResult turns into a track request.
                    Intent i = new Intent(MapActivity.this, HistoryVoyageActivity.class);
                    i.putExtra("shipId", selectShip.shipId);
                    i.putParcelableArrayListExtra("list", (ArrayList<HistoryVoyage.DataBean>) msg.obj);
                    startActivityForResult(i, 1004);
                    break;
                case 1001:
                    MyUtil.show(MapActivity.this, "暂无航次信息");
                    break;
                case 100:
                    showLoginDialog((String) msg.obj);
                    break;
                case 2000:
                    marks = (MarkerBean) msg.obj;
                    mapView.invalidate();
                    break;
                case 2003:
                    areas = (AreaMarkerBean) msg.obj;
                    mapView.invalidate();
                    break;
                case 2005:
                    lines = (LineMarkerBean) msg.obj;
                    mapView.invalidate();
                    break;
            }
        }
    };

    /**
     * Self-rescheduling poll on shipHandler's looper. It also reschedules while logged out, so
     * polling resumes by itself after login.
     */
    private final Runnable refreshShips = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending run first means calling run() directly, as loadUserData does,
            // restarts the cycle instead of starting a second one.
            shipHandler.removeCallbacks(this);
            if (UserService.isLogin) RequestData.getInstance().requestShipByIdList(shipHandler);
            shipHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    private final BroadcastReceiver portReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries [lat, lng] in a double array, with an optional zoom that
            // defaults to 11.
            double[] latlng = intent.getDoubleArrayExtra("latlng");
            moveTo(new LatLng(latlng[0], latlng[1]), intent.getIntExtra("level", 11));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapContext = this;
        initView();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(portReceiver, new IntentFilter("portLocation"));

        mapView.setMinZoomLevel(TileProvider.MIN_MAP_LEVEL);
        mapView.setMaxZoomLevel(TileProvider.MAX_MAP_LEVLE);
        // Saved status is [lon, lat, zoom], the order onPause writes, so index 1 is the latitude
        // and index 0 the longitude.
        float[] status = MapManager.getMemoryMapStatus();
        mapView.setCenter(new LatLng(status[1], status[0]));
        mapView.setZoom(status[2]);
        mapView.getOverlays().add(new MapLayer());
        shipOverlay = new ShipOverlay(mapView);
        mapView.getOverlays().add(shipOverlay);
        disWindow = new DisWindow(mapView);
        // Runs after shipOverlay exists, because applyLayers writes its ship-name flag.
        applyLayers();

        // Fixes arrive in onLocationChanged. isLocation starts true, so the first fix centres the
        // map.
        mLocation = new elLocation(this, this);
        mLocation.start();
        // Starts the followed-ship poll and, when logged in, loads groups and markers.
        loadUserData();
        // The typhoon list is fetched at start only when the typhoon layer is on. The check box
        // fetches it later when needed.
        if (MapManager.isShowTyphoon()) RequestData.getTyphoonList(handler);

        new Upgrade(this, null).checkUpdateInfo(false, false);
        RequestData.reqAd(handler);
        RequestData.reqAdSplash(this);
        for (AdInfoModel adm : AdInfoModel.getAll(this)) {
            RequestData.subAdInfo(adm);
        }
    }

    private void initView() {
        mapView = (MapView) findViewById(R.id.map_view);
        shipPanel = findViewById(R.id.ll_ship_panel);
        layersPanel = findViewById(R.id.ll_layers);
        tvLoan = findViewById(R.id.tv_loan);
        tvShipName = (TextView) findViewById(R.id.tv_ship_name);
        tvMmsi = (TextView) findViewById(R.id.tv_ship_mmsi);
        tvSpeed = (TextView) findViewById(R.id.tv_ship_speed);
        tvCourse = (TextView) findViewById(R.id.tv_ship_course);
        tvTime = (TextView) findViewById(R.id.tv_ship_time);
        tvProvider = (TextView) findViewById(R.id.btn_provider);
        // Each of these views uses this activity as its click listener and is dispatched by id in
        // onClick.
        int[] ids = {R.id.tv_search, R.id.btn_voice, R.id.btn_port, R.id.btn_me, R.id.btn_follow, R.id.btn_dplus,
                R.id.btn_filter, R.id.btn_track_len, R.id.btn_measure, R.id.btn_location, R.id.btn_layers, R.id.tv_loan,
                R.id.btn_detail, R.id.btn_track, R.id.btn_history, R.id.btn_curr_voyage, R.id.btn_speed, R.id.btn_provider};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        RadioGroup rgType = (RadioGroup) findViewById(R.id.rg_map_type);
        int[] types = {R.id.rb_sea, R.id.rb_google, R.id.rb_satellite};
        // The stored map type indexes this array, so its order must match the 0 sea, 1 google, 2
        // satellite mapping in the listener below and in applyLayers.
        rgType.check(types[MapManager.getMemoryQuavavelMapType()]);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MapManager.setMemoryQuavavelMapType(checkedId == R.id.rb_sea ? 0 : checkedId == R.id.rb_google ? 1 : 2);
                applyLayers();
            }
        });
        // One listener serves all six check boxes. It saves the changed setting, fetches data a
        // newly enabled layer needs, then re-applies all layers.
        CompoundButton.OnCheckedChangeListener switches = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean on) {
                switch (v.getId()) {
                    case R.id.cb_all_ship:
                        MapManager.setShowAllShip(on);
                        break;
                    case R.id.cb_ship_name:
                        MapManager.setShowAllShipName(on);
                        break;
                    case R.id.cb_mark:
                        MapManager.setShowMark(on);
                        if (on) requestMarks();
                        break;
                    case R.id.cb_port:
                        MapManager.setShowPort(on);
                        break;
                    case R.id.cb_typhoon:
                        MapManager.setShowTyhoon(on);
                        // The list is fetched only when no typhoon is loaded yet; tracks already
                        // received are kept.
                        if (on && typhoons.isEmpty()) RequestData.getTyphoonList(handler);
                        break;
                    case R.id.cb_raster:
                        MapManager.setShowRasterLayer(on);
                        break;
                }
                applyLayers();
            }
        };
        setSwitch(R.id.cb_all_ship, MapManager.isShowAllShip(), switches);
        setSwitch(R.id.cb_ship_name, MapManager.isShowAllShipName(), switches);
        setSwitch(R.id.cb_mark, MapManager.isShowMark(), switches);
        setSwitch(R.id.cb_port, MapManager.isShowPort(), switches);
        setSwitch(R.id.cb_typhoon, MapManager.isShowTyphoon(), switches);
        setSwitch(R.id.cb_raster, MapManager.isShowRasterLayer(), switches);
    }

    private void setSwitch(int id, boolean on, CompoundButton.OnCheckedChangeListener l) {
        CheckBox cb = (CheckBox) findViewById(id);
        // The saved state is set before the listener is attached, so restoring a box neither
        // writes the setting back nor sends requests.
        cb.setChecked(on);
        cb.setOnCheckedChangeListener(l);
    }

    /**
     * 按设置应用底图、栅格图层与船舶显示开关。setTileSource换掉整个瓦片图层，栅格图层随后叠加。
     */
    private void applyLayers() {
        switch (MapManager.getMemoryQuavavelMapType()) {
            case 0:
                // The sea base map uses the monthly tile source when the user has that right, so a
                // login change alters the tiles.
                mapView.setTileSource(UserService.getInstance().hasSeaMonth() ? TileProvider.getTileLayerSea2dMonth() : TileProvider.getTileLayerSea2d());
                break;
            case 1:
                mapView.setTileSource(TileProvider.getTileLayerGoogle());
                break;
            default:
                mapView.setTileSource(TileProvider.getTileLayerSatellite());
                break;
        }
        if (MapManager.isShowRasterLayer()) mapView.addTileLayer(TileProvider.getTileLayerRaster());
        // Display switches are copied into fields that drawing reads, and the invalidate below
        // makes them visible.
        isShowAllShip = MapManager.isShowAllShip();
        shipOverlay.isShowShipName = MapManager.isShowAllShipName();
        mapView.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume from the current user's D+ flag.
        findViewById(R.id.btn_dplus).setVisibility(UserService.getInstance().hasDPlusShip ? View.VISIBLE : View.GONE);
        // Re-applies the filter once after another screen has requested it through this flag.
        if (isUpdateFilterShip) {
            applyFilter();
            isUpdateFilterShip = false;
            mapView.invalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LatLng center = mapView.getCenter();
        // Saved as lon, lat, zoom, the order onCreate reads back.
        MapManager.setMemoryMapStatus((float) center.getLongitude(), (float) center.getLatitude(), mapView.getZoomLevel());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(portReceiver);
        // Removes the pending poll. Otherwise the runnable would keep rescheduling itself on the
        // handler after the screen is gone.
        shipHandler.removeCallbacks(refreshShips);
        mLocation.stop();
        // Only cleared when it still refers to this instance.
        if (mapContext == this) mapContext = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search:
                startActivity(new Intent(this, FindShipActivity.class));
                break;
            case R.id.btn_voice:
                startActivity(new Intent(this, VoiceInputActivity.class));
                break;
            case R.id.btn_port:
                startActivity(new Intent(this, SearchPortActivity.class));
                break;
            case R.id.btn_me:
                startActivity(new Intent(this, MeActivity.class));
                break;
            case R.id.btn_follow:
                startActivity(new Intent(this, UserService.isLogin ? CustomShipListActivity.class : LoginActivity.class));
                break;
            case R.id.btn_dplus:
                startActivity(new Intent(this, DPlusShipsActivity.class));
                break;
            case R.id.btn_filter:
                startActivity(new Intent(this, SelectSettingActivity.class));
                break;
            case R.id.btn_track_len:
                startActivity(new Intent(this, TrackSettingActivity.class));
                break;
            case R.id.btn_measure:
                // Either direction of the toggle clears the points and closes the distance window,
                // so each measuring session starts at zero.
                isMeasure = !isMeasure;
                ((TextView) v).setText(isMeasure ? "结束测距" : "测距");
                measurePoints.clear();
                disWindow.close();
                mapView.invalidate();
                break;
            case R.id.btn_location:
                // Turns following back on, so the next fix recentres the map.
                isLocation = true;
                mLocation.start();
                break;
            case R.id.btn_layers:
                layersPanel.setVisibility(layersPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_loan:
                Intent ad = new Intent(this, AdvertActivity.class);
                ad.putExtra("url", loanUrl);
                ad.putExtra("type", 0);
                startActivity(ad);
                break;
            case R.id.btn_detail:
                showDetail();
                break;
            case R.id.btn_track:
                requestTrack(selectShip.shipId);
                break;
            case R.id.btn_history:
                startActivityForResult(new Intent(this, SearchHistoryActivity.class), 4);
                break;
            case R.id.btn_curr_voyage:
                // Epoch seconds. The window is the last 30 days: 30 × 24 × 3600 = 2,592,000 s
                // before now.
                long now = System.currentTimeMillis() / 1000;
                RequestData.getInstance().requestCurrVoyage(dataHandler, selectShip.shipId, now - 30 * 24 * 3600, now);
                break;
            case R.id.btn_speed:
                // A track is reused only if one is loaded and was requested for the selected ship.
                // Otherwise it is fetched, and trackHandler opens the chart when it arrives.
                if (track != null && selectShip.shipId.equals(shipId)) {
                    showSpeed();
                } else {
                    isShowSpeed = true;
                    requestTrack(selectShip.shipId);
                }
                break;
            case R.id.btn_provider:
                Intent p = new Intent(this, ProviderActivity.class);
                p.putExtra("title", provider.getSimpleName());
                p.putExtra("url", "http://open.marine-data.example/fuwushang/company?id=" + provider.getID());
                startActivity(p);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch goes by result code, not request code. Result 4 passes its btime/etime range to
        // a history request whose reply goes to dataHandler. Result 10 carries a chosen voyage.
        if (resultCode == 4) {
            RequestData.getInstance().requestHistoryTrack(dataHandler, selectShip.shipId,
                    data.getLongExtra("btime", 0), data.getLongExtra("etime", 0));
        } else if (resultCode == 10) {
            HistoryVoyage.DataBean voyage = data.getParcelableExtra("track1");
            try {
                // 与HistoryTrackCardFragment相同：结束时间取ATB，其次不早于开始的ATA，否则取当前时间
                long begin = TimeUtils.getTime(voyage.StartTime) / 1000;
                long end = System.currentTimeMillis() / 1000;
                if (!TextUtils.isEmpty(voyage.ATB)) {
                    end = TimeUtils.getTime(voyage.ATB) / 1000;
                } else if (!TextUtils.isEmpty(voyage.ATA) && TimeUtils.getTime(voyage.ATA) / 1000 >= begin) {
                    end = TimeUtils.getTime(voyage.ATA) / 1000;
                }
                // Recorded so the speed button can tell whose track is drawn.
                shipId = data.getStringExtra("shipId");
                RequestData.getInstance().requestTrack(shipId, begin, end, trackHandler, data.getStringExtra("TerminalID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets other screens post codes such as 201, 202 and 301 to the UI handler. That handler was
     * created on the activity's thread, so its cases may touch views.
     */
    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * 登录或退出后清除地图上的用户数据，再按当前用户重新请求。船舶留在Cache里：打开着的详情页仍要用它关注。
     */
    public void clearMap() {
        Cache.cancelSelectShip();
        LabelManager.Instance(this).clear();
        closeShipInfo();
        selectShip = null;
        marks = null;
        areas = null;
        lines = null;
        // applyLayers re-runs because the sea tiles depend on the user. loadUserData restarts the
        // poll and reloads groups and markers.
        applyLayers();
        loadUserData();
    }

    public boolean isShowTrack() {
        return track != null;
    }

    public void closeLocation() {
        // Stops updates and following together. The location button restarts both.
        isLocation = false;
        mLocation.stop();
    }

    public void getShipInfo(Ship ship) {
        // Becomes the ship the panel buttons (detail, track, voyage, speed) act on.
        selectShip = ship;
        String name = Cache.getShipName(ship.shipId, false);
        tvShipName.setText(TextUtils.isEmpty(name) ? ship.shipId : name);
        tvMmsi.setText("MMSI：" + ship.mmsi);
        tvSpeed.setText("航速：" + ship.getSogString());
        // A course of 0, a negative course or one above 360 shows as unknown; 360 itself is shown.
        tvCourse.setText("航向：" + (ship.cog <= 0 || ship.cog > 360 ? "未知" : ship.cog + "°"));
        // lastTime is in epoch seconds and is scaled to ms for formatting.
        tvTime.setText("时间：" + MyUtil.UTCTimeToString(ship.lastTime * 1000L));
        // Reset first, so a previous ship's provider does not linger when this ship has none.
        provider = null;
        String dest = ship.dest;
        // On the first CN port whose English name equals dest ignoring case, ",CN" is appended;
        // e.g. a dest of "ABC" that matches a CN port becomes "ABC,CN".
        for (Port port : PortCache.ports) {
            if ("CN".equals(port.countryCode) && port.nameEN.equalsIgnoreCase(dest)) {
                dest += ",CN";//目的港是中国港口时按"港名,CN"查服务商
                break;
            }
        }
        // A null dest skips the lookup. A dest already containing ",CN" qualifies without a port
        // match.
        if (ProviderManager.enableProvider() && dest != null && dest.contains(",CN")) {
            provider = ProviderManager.getProvider(dest);
        }
        tvProvider.setVisibility(provider != null ? View.VISIBLE : View.GONE);
        shipPanel.setVisibility(View.VISIBLE);
    }

    public void closeShipInfo() {
        shipPanel.setVisibility(View.GONE);
        // Closing the panel also removes the drawn track.
        track = null;
        mapView.invalidate();
    }

    private void showDetail() {
        // Every group is scanned and the last MMSI match wins. The id stays empty when the ship is
        // not followed.
        String followId = "";
        for (ShipGroupBean.Data group : Cache.customList) {
            for (ShipGroupBean.Ship s : group.UserShips) {
                if (s.MMSI.equals(selectShip.mmsi)) followId = s.UserShipID;
            }
        }
        Intent i = new Intent(this, ShipInfoActivity.class);
        i.putExtra("shipId", selectShip.shipId);
        i.putExtra("followId", followId);
        i.putExtra("isCustom", selectShip.isCustom);
        startActivity(i);
    }

    private void requestTrack(String id) {
        // Track length in days comes from SELECTSET/TRACKSETTING and defaults to 1; e.g. 3 days
        // gives a begin time of now − 259,200 s.
        int days = getSharedPreferences("SELECTSET", MODE_PRIVATE).getInt("TRACKSETTING", 1);
        long now = System.currentTimeMillis() / 1000;
        // Set before the reply arrives, so the speed button compares against the requested ship.
        shipId = id;
        RequestData.getInstance().requestTrack(id, now - days * 24 * 3600, now, trackHandler, Cache.getDPlusShipCommId(id));
    }

    private void showSpeed() {
        // Builds a {time, sog} array in track order and hands it to the chart screen as a JSON
        // string extra.
        JSONArray speeds = new JSONArray();
        for (TrackItem item : track) {
            if (item.sog < 0) continue;//无效航速
            JSONObject o = new JSONObject();
            o.put("time", item.dateTime);
            o.put("sog", item.sog);
            speeds.add(o);
        }
        Intent i = new Intent(this, VoyageSpeedActivity.class);
        i.putExtra("data", speeds.toJSONString());
        startActivity(i);
    }

    /**
     * 按当前用户请求关注船、关注分组（详情需要关注id）和标注。
     */
    private void loadUserData() {
        // Running the poll now fetches followed ships at once and also reschedules the next run.
        refreshShips.run();
        if (!UserService.isLogin) return;
        // getGroup returns its result directly, so it runs on the pool instead of the UI thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ShipGroupBean groups = RequestUtils.getGroup();
                // The follow list is left untouched when the reply or its data is null.
                if (groups != null && groups.data != null) Cache.setCustomList(groups.data);
            }
        });
        requestMarks();
    }

    private void requestMarks() {
        // Three independent requests, answered on dataHandler as 2000, 2003 and 2005. Each reply
        // replaces only its own field.
        if (UserService.isLogin && MapManager.isShowMark()) {
            RequestData.getInstance().requestMarkers(dataHandler);
            RequestData.getInstance().requestAreaMarkers(dataHandler);
            RequestData.getInstance().requestLineMarkers(dataHandler);
        }
    }

    private void moveTo(LatLng latLng, float zoom) {
        // Following stops first, so the next location fix does not undo the jump.
        closeLocation();
        mapView.setCenter(latLng);
        mapView.setZoom(zoom);
    }

    private void share(ShareBean bean) {
        Ship ship = Cache.getShipById(bean.shipId);
        // The share text uses the cached name, falling back to the ship id when the name is empty.
        String name = Cache.getShipName(bean.shipId, false);
        new ShareAction(this).setPlatform(bean.platform)
                .withText("船名：" + (TextUtils.isEmpty(name) ? bean.shipId : name) + " MMSI：" + ship.mmsi
                        + " 位置：" + Ship.latNe(ship.getLatE6()) + " " + Ship.lngNe(ship.getLngE6()))
                .share();
    }

    /**
     * 船舶筛选（SelectSettingActivity写入的SELECTSET）：类型按船型名称，长度按米，航行按航速≥1节，国籍按MMSI前三位。
     */
    private void applyFilter() {
        // With OPEN false, every ship's isFilter ends up false. With OPEN true, a ship is filtered
        // when any of the type, length, status or nationality checks fails.
        boolean open = getSharedPreferences("SELECTSET", MODE_PRIVATE).getBoolean("OPEN", false);
        SelectSettingModel m = new SelectSettingModel(this);
        // Works on a snapshot of the cached ships, so the loop is unaffected if the cache changes
        // meanwhile.
        for (Ship s : new ArrayList<>(Cache.allShip.values())) {
            String type = Ship.getShipType(s.shipType);
            // Keyword checks run in order and the first hit decides, so a type name matching two
            // keywords uses the earlier setting. A name matching none falls to otherShip.
            boolean typeOk = type.contains("集装箱") ? m.ContainerShip : type.contains("油") ? m.tanker
                    : type.contains("客") ? m.PassengerShip : type.contains("货") ? m.BulkCargoShip
                    : type.contains("引航") ? m.pilotShip : type.contains("渔") ? m.FishingShip : m.otherShip;
            int l = s.length;
            // Bands include their lower bound and exclude the upper: 39 m falls in L0to40, 40 m in
            // L40to80, and 320 m or more in L320to.
            boolean lengthOk = l < 40 ? m.L0to40 : l < 80 ? m.L40to80 : l < 160 ? m.L80to160
                    : l < 240 ? m.L160to240 : l < 320 ? m.L240to320 : m.L320to;
            // A speed of 0.9 knots counts as resting.
            boolean statusOk = s.sog >= 1 ? m.underway : m.rest;
            boolean china = s.mmsi.startsWith("412") || s.mmsi.startsWith("413") || s.mmsi.startsWith("414");
            // Example: with OPEN on, a 100 m foreign ship that passes every check except m.foreign
            // being false is filtered.
            s.isFilter = open && !(typeOk && lengthOk && statusOk && (china ? m.china : m.foreign));
        }
    }

    @Override
    public void onLocationChanged(final double lat, final double lng, Object location) {
        // All work is posted to the UI thread before it touches views and the map.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stores the last fix in globals for use outside this screen.
                Consts.LAT = lat;
                Consts.LON = lng;
                LatLng latLng = new LatLng(lat, lng);
                shipOverlay.setMyLocation(latLng);
                if (isLocation) mapView.setCenter(latLng);
                mapView.invalidate();
                String user = UserService.isLogin ? UserService.getInstance().userName : "";
                // Sends an empty user name when logged out. Longitude is passed before latitude,
                // both as strings.
                RequestData.getInstance().uploadUserInfo(user, Build.MODEL, lng + "", lat + "", UserService.getInstance().getDid());
            }
        });
    }

    /**
     * 绘制港口、标注、台风、轨迹和测距线；测距时接收点击。
     */
    private class MapLayer extends Overlay {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Lazily filled cache of track point icons, indexed by point type. Each icon is built once
         * and reused on every draw.
         */
        private final Bitmap[] pointBitmaps = new Bitmap[9];

        MapLayer() {
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(3);
            text.setTextSize(24);
        }

        @Override
        protected void draw(Canvas canvas, MapView mv, boolean shadow) {
            Projection p = mv.getProjection();
            // Ports are drawn only from zoom 6 upward, and only those inside the visible box.
            if (MapManager.isShowPort() && mv.getZoomLevel() >= 6) {
                fill.setColor(Color.rgb(0, 102, 204));
                BoundingBox box = p.getBoundingBox();
                // Iterates a copy of the port list.
                for (Port port : new ArrayList<>(PortCache.ports)) {
                    LatLng latLng = new LatLng(port.lat, port.lon);
                    if (!box.contains(latLng)) continue;
                    PointF pt = p.toMapPixels(latLng, null);
                    canvas.drawRect(pt.x - 5, pt.y - 5, pt.x + 5, pt.y + 5, fill);
                    canvas.drawText(port.name, pt.x + 8, pt.y + 8, text);
                }
            }
            if (MapManager.isShowMark()) {
                if (areas != null) {
                    for (AreaMarkerBean.DataBean a : areas.data) {
                        List<LatLng> pts = new ArrayList<>();
                        for (AreaMarkerBean.Point pt : a.points) pts.add(new LatLng(pt.lat, pt.lng));
                        // Areas are drawn closed and filled; lines are open.
                        polyline(canvas, p, pts, Color.parseColor(a.color), true);
                    }
                }
                if (lines != null) {
                    for (LineMarkerBean.DataBean l : lines.data) {
                        List<LatLng> pts = new ArrayList<>();
                        for (LineMarkerBean.Point pt : l.points) pts.add(new LatLng(pt.lat, pt.lng));
                        polyline(canvas, p, pts, Color.parseColor(l.color), false);
                    }
                }
                if (marks != null) {
                    for (MarkerBean.DataBean mk : marks.data) {
                        label(canvas, p.toMapPixels(new LatLng(mk.lat, mk.lng), null), mk.name, Color.RED);
                    }
                }
            }
            if (MapManager.isShowTyphoon()) {
                for (TyphoonDetailModel t : typhoons.values()) {
                    List<LatLng> pts = new ArrayList<>();
                    for (TyphoonDetailModel.DataBean d : t.data) pts.add(new LatLng(d.lat, d.lng));
                    polyline(canvas, p, pts, Color.rgb(255, 102, 0), false);
                    // The typhoon is labelled at its last point, using the name from its first.
                    label(canvas, p.toMapPixels(pts.get(pts.size() - 1), null), t.data.get(0).name, Color.rgb(255, 102, 0));
                }
            }
            if (track != null) {
                List<LatLng> pts = new ArrayList<>();
                for (TrackItem item : track) pts.add(item.getLatLng());
                polyline(canvas, p, pts, Color.rgb(116, 116, 116), false);
                for (int i = 0; i < track.size(); i++) {
                    // 第一个点用起点样式（类型+3）
                    int type = track.get(i).dataType + (i == 0 ? 3 : 0);
                    if (pointBitmaps[type] == null) pointBitmaps[type] = DrawUtils.createPointBitmap(type);
                    PointF pt = p.toMapPixels(pts.get(i), null);
                    Bitmap b = pointBitmaps[type];
                    canvas.drawBitmap(b, pt.x - b.getWidth() / 2, pt.y - b.getHeight() / 2, null);
                }
            }
            // Each measuring point gets a dot with no text.
            if (!measurePoints.isEmpty()) {
                polyline(canvas, p, measurePoints, Color.BLUE, false);
                for (LatLng latLng : measurePoints) label(canvas, p.toMapPixels(latLng, null), null, Color.BLUE);
            }
        }

        /**
         * The first point starts the path and each later point extends it. A closed shape is
         * filled at alpha 60 of 255 before the outline, so the outline draws on top.
         */
        private void polyline(Canvas canvas, Projection p, List<LatLng> pts, int color, boolean closed) {
            Path path = new Path();
            for (int i = 0; i < pts.size(); i++) {
                PointF pt = p.toMapPixels(pts.get(i), null);
                if (i == 0) path.moveTo(pt.x, pt.y);
                else path.lineTo(pt.x, pt.y);
            }
            if (closed) {
                path.close();
                fill.setColor(color);
                fill.setAlpha(60);
                canvas.drawPath(path, fill);
            }
            line.setColor(color);
            canvas.drawPath(path, line);
        }

        private void label(Canvas canvas, PointF pt, String name, int color) {
            // setColor includes alpha, so this restores full opacity after a translucent area fill
            // on the shared paint.
            fill.setColor(color);
            canvas.drawCircle(pt.x, pt.y, 6, fill);
            if (name != null) canvas.drawText(name, pt.x + 8, pt.y + 8, text);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e, MapView mv) {
            // Outside measure mode, the tap gets the overlay's default handling.
            if (!isMeasure) return super.onSingleTapConfirmed(e, mv);
            LatLng latLng = mv.getProjection().fromPixels(e.getX(), e.getY());
            measurePoints.add(latLng);
            double distance = 0;
            // Sums each consecutive pair, so points A, B, C give d(A,B) + d(B,C): the total route
            // length, shown to two decimals at the newest point.
            for (int i = 1; i < measurePoints.size(); i++) {
                distance += Distance.getDistance(measurePoints.get(i - 1), measurePoints.get(i));
            }
            disWindow.open(new Marker(String.format("%.2f海里", distance), "", latLng), latLng, 0, 0);
            mv.invalidate();
            // Consumes the tap so it is not handled further.
            return true;
        }
    }
}
