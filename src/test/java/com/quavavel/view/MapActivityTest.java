/*
 * Exercises MapActivity end to end under Robolectric with native graphics, so the map view is
 * drawn onto real ARGB bitmaps and checked pixel by pixel. Tests reach other screens by taking the
 * map's next started intent and launching it. For screens that return a result, the shadow's
 * result code and intent are passed back through receiveResult. Replies from the server are
 * awaited with waitUntil, and timed work is pushed along by idling the main looper. The private
 * helpers at the end carry the shared steps: startApp passes the launcher and agreement screens,
 * find selects a ship as a search does, draw, pixel and count render the view and read colours,
 * and tap sends a down and up pair and then idles.
 */
package com.quavavel.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.prilatec.common.update.Upgrade;
import com.quavavel.android.R;
import com.quavavel.consts.Consts;
import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.views.MapView;
import com.quavavel.model.AdSplashModel;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.model.SearchBean;
import com.quavavel.model.Ship;
import com.quavavel.provider.ProviderManager;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.Distance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.*;

/** MapActivity's joins with the other screens and the servers, and its map, drawn through the stand-in MapView on real bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest extends AppTest {
    /**
     * The colour a point shows when nothing is drawn over it. A drawn ship or overlay must give
     * something else, and a hidden one gives this colour back.
     */
    private static final int SEA = 0xFFAAD3DF;
    /**
     * Seconds in a day. Times in the speed data are in seconds, so millisecond clocks are divided
     * by 1000 before comparing, and 20 * DAY * 1000 is twenty days in milliseconds.
     */
    private static final long DAY = 86400;

    /** Launcher -> map; follows asks for login first; the followed ships are drawn; a tap selects one; 详情 and share. */
    @Test
    public void startLoginTapShipDetailsAndShare() {
        MapActivity map = startApp();
        // startApp leaves the user logged out, so no ship request has been made yet.
        assertEquals(0, server.requestCount("getShips"));
        // While logged out, the follow button starts the login screen instead of the follow list.
        map.findViewById(R.id.btn_follow).performClick();
        Activity login = launch(nextStarted(map));
        ((TextView) login.findViewById(R.id.etUserName)).setText(SEED_USER);
        ((TextView) login.findViewById(R.id.etPassword)).setText(SEED_PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // lone() waits for the four followed ships and returns one with no other followed ship
        // within 30 of it, so the tap below can only hit that ship.
        Ship ship = lone();
        MapView mv = map.findViewById(R.id.map_view);
        // The ship is centred first so that its projected pixel lies inside the drawn bitmap.
        mv.setCenter(ship.getLatLng());
        PointF p = mv.getProjection().toPixels(ship.getLatLng(), null);
        assertNotEquals(SEA, draw(mv).getPixel((int) p.x, (int) p.y));
        tap(mv, p.x, p.y);
        assertTrue(visibleTexts(map).contains("MMSI：" + ship.mmsi));
        map.findViewById(R.id.btn_detail).performClick();
        Intent detail = nextStarted(map);
        assertEquals(ShipInfoActivity.class.getName(), detail.getComponent().getClassName());
        // followId is 501 plus the ship's index in the listed order, and the int sum is made
        // before the string join. For example, 477220300 is at index 2, so 501 + 2 + "" gives
        // "503".
        assertEquals(ship.shipId, detail.getStringExtra("shipId"));// seed follows 501-504, in this order
        assertEquals(501 + Arrays.asList("412608150", "563041200", "477220300", "412440990").indexOf(ship.mmsi) + "",
                detail.getStringExtra("followId"));
        assertTrue(detail.getBooleanExtra("isCustom", false));
        // 301: ShipInfoActivity's share board hands the chosen platform to the map, which shares the ship.
        Activity info = launch(detail);
        info.findViewById(R.id.btn_share_1).performClick();
        // Picks the first platform on the share board. The map, not ShipInfoActivity, then starts
        // the share as a chooser whose inner intent's text contains the MMSI.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = nextStarted(map);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(ship.mmsi));
    }

    /** Initial and periodic ship requests; 100 (session gone) shows the login dialog. */
    @Test
    public void shipRequestsAndLostSession() {
        login();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // All four followed ships must be cached before the request count is taken, so n includes
        // the initial request.
        waitUntil("followed ships", () -> Cache.allShip.size() == 4);
        int n = server.requestCount("getShips");
        // Advances the main looper by 61 seconds, after which a further getShips request must push
        // the count above n.
        idle(61);
        waitUntil("periodic request", () -> server.requestCount("getShips") > n);
        // A sid the server does not know makes the next periodic reply report the lost session
        // (100), which opens the dialog below.
        UserService.getInstance().sid = "gone";
        idle(61);
        waitUntil("login dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(map).getComponent().getClassName());
        assertFalse(UserService.isLogin);
    }

    /** Layers panel: map type -> tile layer, switches applied at once and saved; restored with centre and zoom. */
    @Test
    public void layersAppliedSavedAndRestored() {
        // The controller is kept so this same activity can be paused, stopped and destroyed, and
        // its layer, centre and zoom are saved before a new instance is built.
        ActivityController<MapActivity> ctl = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = ctl.get();
        MapView mv = map.findViewById(R.id.map_view);
        // The default source is the very Sea2d tile layer instance, checked with assertSame.
        assertSame(TileProvider.getTileLayerSea2d(), mv.getTileProvider().getTileSource());
        map.findViewById(R.id.btn_layers).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.ll_layers).getVisibility());
        map.findViewById(R.id.rb_google).performClick();
        assertEquals("GoogleMap", mv.getTileProvider().getTileSource().getName());
        // Each click unticks a switch. The static flags, the ship overlay and the MapManager
        // settings must all change at once, without a restart.
        map.findViewById(R.id.cb_all_ship).performClick();
        map.findViewById(R.id.cb_ship_name).performClick();
        map.findViewById(R.id.cb_raster).performClick();
        assertFalse(MapActivity.isShowAllShip);
        // Index 1 of the overlays is the ShipOverlay.
        assertFalse(((ShipOverlay) mv.getOverlays().get(1)).isShowShipName);
        assertFalse(MapManager.isShowAllShip() || MapManager.isShowAllShipName() || MapManager.isShowRasterLayer());
        mv.setCenter(new LatLng(30, 122));
        mv.setZoom(10);
        ctl.pause().stop().destroy();
        // A new activity is built after the old one is destroyed. It must restore the Google
        // layer, latitude 30 and zoom 10 set above.
        mv = Robolectric.buildActivity(MapActivity.class).setup().get().findViewById(R.id.map_view);
        assertEquals("GoogleMap", mv.getTileProvider().getTileSource().getName());
        assertEquals(30, mv.getCenter().getLatitude(), 1e-3);
        assertEquals(10, mv.getZoomLevel(), 0);
    }

    /** 海图 is the month chart for a user with the chart right, after a login from the map, and the plain one otherwise. */
    @Test
    public void seaChartFollowsTheChartRight() {
        MapActivity map = startApp();
        MapView mv = map.findViewById(R.id.map_view);
        // Logged out after startApp, so the map shows the plain chart.
        assertEquals("Sea2d", mv.getTileProvider().getTileSource().getName());
        map.findViewById(R.id.btn_follow).performClick();
        Activity login = launch(nextStarted(map));
        ((TextView) login.findViewById(R.id.etUserName)).setText(SEED_USER);
        ((TextView) login.findViewById(R.id.etPassword)).setText(SEED_PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Logging in from the map switches the tile source of the same map view to Sea2dMonth in
        // place.
        waitUntil("login", login::isFinishing);
        assertEquals("Sea2dMonth", mv.getTileProvider().getTileSource().getName());

        map.findViewById(R.id.btn_me).performClick();
        Activity me = launch(nextStarted(map));
        // Logging out from MeActivity goes through a confirm dialog, and afterwards the same map
        // view is back on Sea2d.
        me.findViewById(R.id.tv_exitAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("logged out", () -> !UserService.isLogin);
        assertEquals("Sea2d", mv.getTileProvider().getTileSource().getName());
    }

    /** SelectSettingActivity's filter reaches each ship's isFilter when the map resumes. */
    @Test
    public void filterFromSelectSetting() {
        login();
        ActivityController<MapActivity> ctl = Robolectric.buildActivity(MapActivity.class).setup();
        waitUntil("followed ships", () -> Cache.allShip.size() == 4);
        ctl.get().findViewById(R.id.btn_filter).performClick();
        Activity set = launch(nextStarted(ctl.get()));
        set.findViewById(R.id.Open).performClick();
        set.findViewById(R.id.foreign).performClick();
        set.findViewById(R.id.back).performClick();
        // The filter is applied when the map resumes, so pausing and resuming replays the return
        // from the filter screen. After it isUpdateFilterShip is cleared, ship 100004 is filtered
        // and 100001 is not.
        ctl.pause().resume();
        assertFalse(MapActivity.isUpdateFilterShip);
        assertTrue(Cache.getShipById("100004").isFilter);
        assertFalse(Cache.getShipById("100001").isFilter);
    }

    /** Track over the TRACKSETTING days, drawn with each kind's point (AIS, satellite, D+); speed chart gets the speeds. */
    @Test
    public void trackOfEachKindAndSpeedChart() {
        login();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.findViewById(R.id.btn_track_len).performClick();
        // The track length is set to three days before any track is drawn, which bounds the speed
        // data checked at the end.
        launch(nextStarted(map)).findViewById(R.id.threeday).performClick();
        // The D+ set is known only after its reply, and 412440990 must be in it before its track
        // is drawn.
        waitUntil("D+ ships", () -> Cache.isDplusShip("412440990"));
        // Three ships, each drawn with a different kind of track point.
        for (String mmsi : new String[]{"412608150", "477220300", "412440990"}) {
            MapView mv = find(map, mmsi);
            // Counts pixels of exactly this colour before and after the track is shown. More than
            // 50 new pixels show that the track was drawn.
            int before = count(draw(mv), 0xFF1E88E5);
            map.findViewById(R.id.btn_track).performClick();
            waitUntil("track", map::isShowTrack);
            assertTrue(mmsi, count(draw(mv), 0xFF1E88E5) > before + 50);
            tap(mv, 5, 5);// empty sea: closes the panel and the track
            assertFalse(map.isShowTrack());
        }
        // Selects the first ship again so that the speed entry takes its track.
        find(map, "412608150");
        map.findViewById(R.id.btn_speed).performClick();
        Intent speed = nextStarted(map);
        assertEquals(VoyageSpeedActivity.class.getName(), speed.getComponent().getClassName());
        JSONArray data = JSON.parseArray(speed.getStringExtra("data"));
        long first = data.getJSONObject(0).getLongValue("time");
        long now = System.currentTimeMillis() / 1000;
        // The first point must fall between three and two days back. For example, with now =
        // 1000000, first must lie in [740800, 827200).
        assertTrue(first < now - 2 * DAY && first >= now - 3 * DAY);
        assertTrue(data.getJSONObject(data.size() - 1).containsKey("sog"));
    }

    /** History voyages: SearchHistoryActivity's range -> voyage list screen; its result 10 draws that voyage; current voyage too. */
    @Test
    public void historyAndCurrentVoyages() {
        login();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        find(map, "412608150");
        map.findViewById(R.id.btn_history).performClick();
        // The history button starts SearchHistoryActivity for a result with request code 4.
        IntentForResult search = Shadows.shadowOf(map).getNextStartedActivityForResult();
        assertEquals(4, search.requestCode);
        SearchHistoryActivity sh = launch(search.intent);
        ((TextView) sh.findViewById(R.id.tv_search_start_time)).setText(new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(System.currentTimeMillis() - 20 * DAY * 1000)));
        // Calls searchHistory directly with a null view instead of clicking, then hands the search
        // result back to the map, which starts the voyage list.
        sh.searchHistory(null);
        Shadows.shadowOf(map).receiveResult(search.intent, Shadows.shadowOf(sh).getResultCode(), Shadows.shadowOf(sh).getResultIntent());
        IntentForResult voyages = voyageScreen(map);
        ArrayList<HistoryVoyage.DataBean> list = voyages.intent.getParcelableArrayListExtra("list");
        assertTrue(list.size() > 1);
        // Result code 10 with the second voyage makes the map draw that voyage's track. The list
        // must hold at least two voyages, as checked above.
        Intent r = new Intent().putExtra("shipId", "100001").putExtra("track1", list.get(1));
        Shadows.shadowOf(map).receiveResult(voyages.intent, 10, r);
        waitUntil("voyage track", map::isShowTrack);
        // A voyage older than the account's 30 track days: 1001 says why nothing is drawn.
        map.closeShipInfo();
        HistoryVoyage.DataBean old = list.get(1);
        // The parcelled bean is changed in place and sent again under the same voyage intent.
        old.StartTime = "2000-01-01 00:00:00";
        old.ATA = old.ATB = "2000-01-05 00:00:00";
        Shadows.shadowOf(map).receiveResult(voyages.intent, 10, r.putExtra("track1", old));
        waitUntil("1001", () -> "该时间段内无轨迹".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map.isShowTrack());
        map.findViewById(R.id.btn_curr_voyage).performClick();
        // The current-voyage button leads to the same voyage list, holding exactly one voyage.
        assertEquals(1, voyageScreen(map).intent.getParcelableArrayListExtra("list").size());
    }

    /** Typhoons, marks/areas/lines and ports drawn from the replies; the marks switch hides them at once. */
    @Test
    public void overlaysFromReplies() {
        login();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mv = map.findViewById(R.id.map_view);
        // Overlays arrive with their replies, so the first colour check waits. The later checks
        // read at once because they share those replies, except the typhoon check, which waits for
        // its own reply.
        waitUntil("mark", () -> pixel(mv, 31.45, 121.75) == 0xFFFF0000);
        assertNotEquals(SEA, pixel(mv, 29.85, 122.9));// area
        assertEquals(0xFF0066CC, pixel(mv, 24.47, 118.07));// port 厦门
        waitUntil("typhoon", () -> pixel(mv, 21.6, 126.5) == 0xFFFF6600);
        // The marks switch hides marks at once, so the same point shows sea colour again.
        map.findViewById(R.id.cb_mark).performClick();
        assertEquals(SEA, pixel(mv, 31.45, 121.75));
        map.findViewById(R.id.cb_port).performClick();
        assertEquals(SEA, pixel(mv, 24.47, 118.07));
    }

    /** A fix sets Consts, my position on the ship layer and the centre, and is uploaded; 我的位置 recentres after a port move. */
    @Test
    public void locationFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the fix is set on the shadow LocationManager
        // before the map is built, so the fix is there when the map asks for it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(122.3);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mv = map.findViewById(R.id.map_view);
        waitUntil("upload", () -> !server.locationUploads().isEmpty());
        // The first upload carries the fix's coordinates as strings.
        Map<String, String> up = server.locationUploads().get(0);
        assertEquals("30.5", up.get("lat"));
        assertEquals("122.3", up.get("lng"));
        assertEquals(30.5, Consts.LAT, 0);
        assertEquals(122.3, Consts.LON, 0);
        assertEquals(122.3, mv.getCenter().getLongitude(), 1e-6);
        // My position is drawn on the ship layer at the fix.
        assertNotEquals(SEA, pixel(mv, 30.5, 122.3));
        // 202 (port search) moves the map and stops following; 我的位置 comes back.
        SearchBean.Port port = new SearchBean.Port();
        port.lat = 22.3;
        port.lon = 114.1;
        // Showing a port moves the map away from the fix and stops following it. Two seconds of
        // idle let the move finish.
        MapManager.showOnePort(port);
        idle(2);
        assertEquals(114.1, mv.getCenter().getLongitude(), 1e-6);
        // The location button leads to a second upload and centres the map on the fix again.
        map.findViewById(R.id.btn_location).performClick();
        waitUntil("second upload", () -> server.locationUploads().size() == 2);
        assertEquals(122.3, mv.getCenter().getLongitude(), 1e-6);
    }

    /** Search (201) selects and centres the ship; unknown MMSI and a logged-out track say why; the portLocation broadcast centres. */
    @Test
    public void searchMessagesAndPortBroadcast() {
        // There is no login here, so the logged-out replies are what get tested.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mv = map.findViewById(R.id.map_view);
        MapManager.showOneShip("413377520");
        waitUntil("panel", () -> map.findViewById(R.id.ll_ship_panel).getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(map).contains("闽航18"));
        // The map is centred on the selected ship's latitude, taken from its cached entry 100002.
        assertEquals(Cache.getShipById("100002").getLatLng().getLatitude(), mv.getCenter().getLatitude(), 1e-6);
        map.findViewById(R.id.btn_track).performClick();
        // Asking for a track while logged out gets reply code 100, shown as a toast.
        waitUntil("100", () -> "请登录后查看轨迹".equals(ShadowToast.getTextOfLatestToast()));
        MapManager.showOneShip("999999999");
        // An MMSI the server has no position for gets reply code 1, shown as a toast.
        waitUntil("1", () -> "未查到该船船位".equals(ShadowToast.getTextOfLatestToast()));
        // The broadcast carries a lat/lng pair and a zoom level. One second of idle delivers it
        // before the centre and zoom are read.
        map.sendBroadcast(new Intent("portLocation").putExtra("latlng", new double[]{36.07, 120.32}).putExtra("level", 11));
        idle(1);
        assertEquals(36.07, mv.getCenter().getLatitude(), 1e-6);
        assertEquals(11, mv.getZoomLevel(), 0);
    }

    /** Start-up work: upgrade check, loan entry -> AdvertActivity, splash saved; the next launch's splash event is uploaded. */
    @Test
    public void startUpWork() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix has only a time set; its coordinates keep Location's defaults of 0.
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MapActivity map = startApp();
        // The loan entry appears only after its reply, so the test waits before clicking it.
        waitUntil("loan entry", () -> map.findViewById(R.id.tv_loan).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.tv_loan).performClick();
        Intent ad = nextStarted(map);
        assertEquals(AdvertActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("http://open3.vesselmap.example/Advert/page/loan.html", ad.getStringExtra("url"));
        assertEquals(0, ad.getIntExtra("type", -1));
        assertTrue(server.requestCount("getversion") > 0);
        // The splash ad is saved locally for the next launch.
        waitUntil("splash saved", () -> !AdSplashModel.get(app).isEmpty());
        // Next launch: the splash ad is shown, its event saved, and the map it opens uploads it.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        launch(nextStarted(start));
        waitUntil("ad log", () -> !server.adLogs().isEmpty());
        assertEquals("ad1", server.adLogs().get(0).get("advertid"));
        assertEquals("显示广告", server.adLogs().get(0).get("eventdesc"));
    }

    /** An offered upgrade: the progress dialog stays while the download runs; a failed one closes it and says so. */
    @Test
    public void upgradeDialogFollowsTheDownloadToItsEnd() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed version 0, below the server's 1.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        startApp();
        waitUntil("upgrade offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A zero-length idle runs the main-looper tasks already due without moving the clock, so
        // the progress dialog is shown before it is read.
        idle(0);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest download =
                Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(Upgrade.getLong(app, Upgrade.DOWNLOAD_ID)));
        download.setStatus(DownloadManager.STATUS_RUNNING);
        // 2.5 seconds of wall time must pass while the status is running. The dialog still showing
        // afterwards means a running download keeps it open.
        long polled = System.currentTimeMillis() + 2500;
        waitUntil("two polls", () -> System.currentTimeMillis() > polled);
        assertTrue(progress.isShowing());
        // A failed status must close the dialog and show the failure toast.
        download.setStatus(DownloadManager.STATUS_FAILED);
        waitUntil("failure shown", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    /** Measuring: taps add points and the window shows the distance; ships are not selected meanwhile. */
    @Test
    public void measure() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mv = map.findViewById(R.id.map_view);
        // Turns measure mode on, so taps add points instead of selecting ships.
        map.findViewById(R.id.btn_measure).performClick();
        tap(mv, 50, 100);
        tap(mv, 250, 400);
        // The expected text measures the same two points through the view's projection with
        // Distance, to two decimals plus the unit. For example, 12.3456 shows as 12.35.
        double nm = Distance.getDistance(mv.getProjection().fromPixels(50, 100), mv.getProjection().fromPixels(250, 400));
        // The distance window is the map view's first child.
        assertEquals(String.format("%.2f海里", nm), ((TextView) mv.getChildAt(0).findViewById(R.id.tv_title)).getText());
        assertEquals(View.GONE, map.findViewById(R.id.ll_ship_panel).getVisibility());
        map.findViewById(R.id.btn_measure).performClick();
        // Turning measure mode off again removes the window from the map view.
        assertEquals(0, mv.getChildCount());
    }

    /** The entries start their screens; D+ only with D+ ships; a ship bound for a Chinese port offers its service provider. */
    @Test
    public void entriesAndProvider() {
        ActivityController<MapActivity> ctl = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = ctl.get();
        // While logged out, the D+ entry is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.btn_dplus).getVisibility());
        // ids and screens are parallel arrays: the i-th button must start the i-th screen, so both
        // must keep the same length and order.
        int[] ids = {R.id.tv_search, R.id.btn_voice, R.id.btn_port, R.id.btn_me};
        Class<?>[] screens = {FindShipActivity.class, VoiceInputActivity.class, SearchPortActivity.class, MeActivity.class};
        for (int i = 0; i < ids.length; i++) {
            map.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(map).getComponent().getClassName());
        }
        login();
        // After login, the D+ entry becomes visible on resume.
        ctl.pause().resume();
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_dplus).getVisibility());
        map.findViewById(R.id.btn_dplus).performClick();
        assertEquals(DPlusShipsActivity.class.getName(), nextStarted(map).getComponent().getClassName());
        map.findViewById(R.id.btn_follow).performClick();
        assertEquals(CustomShipListActivity.class.getName(), nextStarted(map).getComponent().getClassName());
        // Providers are enabled only after their reply, so the test waits before selecting the
        // ship.
        waitUntil("providers", ProviderManager::enableProvider);
        find(map, "412440990");// sails between 宁波 and 上海
        assertTrue(visibleTexts(map).contains("服务商"));
        map.findViewById(R.id.btn_provider).performClick();
        Intent p = nextStarted(map);
        assertEquals(ProviderActivity.class.getName(), p.getComponent().getClassName());
        // The provider screen gets a company URL and a non-empty title.
        assertTrue(p.getStringExtra("url").startsWith("http://open.marine-data.example/fuwushang/company?id="));
        assertFalse(p.getStringExtra("title").isEmpty());
    }

    private MapActivity startApp() {
        // Builds the intent the launcher would send to StartActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.quavavel.android", StartActivity.class.getName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // StartActivity first starts the agreement screen. Its result code, with a null intent, is
        // handed back after btnEnter, and then the next started activity, the map, is launched and
        // returned.
        Intent agreement = Shadows.shadowOf(start).getNextStartedActivity();
        Activity agree = launch(agreement);
        agree.findViewById(R.id.btnEnter).performClick();
        Shadows.shadowOf(start).receiveResult(agreement, Shadows.shadowOf(agree).getResultCode(), null);
        return launch(nextStarted(start));
    }

    /** A followed ship no other followed ship lies within tapping distance of (moored ships share their port's point). */
    private static Ship lone() {
        waitUntil("followed ships", () -> Cache.allShip.size() == 4);
        for (Ship s : Cache.allShip.values()) {
            boolean alone = true;
            // alone stays true only if every other ship is more than 30 away; comparing a ship
            // with itself is skipped through o == s. If no ship passes, the AssertionError below
            // ends the test.
            for (Ship o : Cache.allShip.values()) alone &= o == s || Distance.getDistance(s.getLatLng(), o.getLatLng()) > 30;
            if (alone) return s;
        }
        throw new AssertionError("no lone followed ship");
    }

    /** Selects a ship as a search does (201): its panel shows. */
    private static MapView find(MapActivity map, String mmsi) {
        MapManager.showOneShip(mmsi);
        waitUntil("panel of " + mmsi, () -> visibleTexts(map).contains("MMSI：" + mmsi));
        return map.findViewById(R.id.map_view);
    }

    private static IntentForResult voyageScreen(MapActivity map) {
        final IntentForResult[] next = new IntentForResult[1];
        // The result of getNextStartedActivityForResult is polled inside the lambda. The one-slot
        // array keeps it, since a lambda cannot assign a local variable.
        waitUntil("voyage list", () -> (next[0] = Shadows.shadowOf(map).getNextStartedActivityForResult()) != null);
        assertEquals(HistoryVoyageActivity.class.getName(), next[0].intent.getComponent().getClassName());
        // Both the history search and the current-voyage button must reach this screen with
        // request 1004 for ship 100001.
        assertEquals(1004, next[0].requestCode);
        assertEquals("100001", next[0].intent.getStringExtra("shipId"));
        return next[0];
    }

    private static Bitmap draw(MapView mv) {
        // Makes a new bitmap the size of the view on each call, so every read sees a fresh render
        // that includes the overlays.
        Bitmap b = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(b));
        return b;
    }

    /** The colour drawn at a point, with the map centred there. */
    private static int pixel(MapView mv, double lat, double lng) {
        mv.setCenter(new LatLng(lat, lng));
        // setCenter puts the point at the middle of the view, so the centre pixel is the point's
        // colour.
        return draw(mv).getPixel(mv.getWidth() / 2, mv.getHeight() / 2);
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        // Counts exact ARGB matches only; edge pixels blended into other shades are not counted.
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    private static void tap(MapView mv, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, followed by 500 ms of main-looper idle, so
        // delayed tap handling runs before the caller checks.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void idle(int seconds) {
        // Moves the main-looper clock by whole seconds, running the tasks that fall due meanwhile.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
