/*
 * Checks ShipInfoActivity, the details screen the map opens: header fields, flag and distance from
 * the user's fix, archive records under the IMO, weather at the ship's position, paged pictures,
 * sharing, a ship with no archives or pictures and no user fix, and a start after the ship has
 * left the cache. openDetails selects a ship with MapManager.showOneShip, waits until
 * Cache.selectShipId matches, and launches the Intent the details button started, so the screen
 * gets the extras the map passes. The map is created at most once per test and kept in the field,
 * so nextStarted(map) reads the instance that was clicked.
 */
package com.quavavel.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.consts.Consts;
import com.quavavel.model.Ship;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.*;

public class ShipInfoActivityTest extends AppTest {
    private MapActivity map;

    /** Selects the ship on the map and opens its details with the Intent the map builds. */
    ShipInfoActivity openDetails(String shipId) {
        // Created only when a test has not already built the map.
        if (map == null) map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        MapManager.showOneShip(shipId);
        waitUntil("ship " + shipId + " selected", () -> shipId.equals(Cache.selectShipId));
        map.findViewById(R.id.btn_detail).performClick();
        return launch(nextStarted(map));
    }

    static String text(ShipInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheShipWithFlagAndDistanceFromTheUser() {
        map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        MapManager.showOneShip("100003");
        waitUntil("ship selected", () -> "100003".equals(Cache.selectShipId));

        Ship ship = Cache.getShipById("100003");
        // The user's fix is one degree of latitude north of the ship, at the same longitude.
        Location fix = new Location("gps");
        fix.setLatitude(ship.getLatE6() / 1e6 + 1);
        fix.setLongitude(ship.getLngE6() / 1e6);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        map.findViewById(R.id.btn_location).performClick();
        // Consts.LAT takes the user's latitude once the location button has handled the simulated
        // fix.
        waitUntil("the user's fix", () -> Consts.LAT == fix.getLatitude());

        ShipInfoActivity info = openDetails("100003");
        // One degree of latitude is 60 nautical miles, so the field reads 60.
        assertEquals("60", text(info, R.id.tv_distance));

        // The fields are checked only after exactly one point request has been made.
        waitUntil("the fresh position", () -> server.requestCount("/qixiang/point") == 1);
        assertEquals("JADE HARBOUR", text(info, com.quavavel.mapsdk.R.id.title));
        // The MMSI is followed by its flag country in parentheses.
        assertEquals("477220300(中国香港)", text(info, R.id.mmsiTextView));
        // Logged out, the user gets the shore position and is told a newer satellite one exists.
        assertEquals("来自岸基AIS(有最新的卫星船位)", text(info, R.id.dataProviderTextView));
        assertEquals("9481234", text(info, R.id.imoTextView));
        // Two dimensions joined by '*'.
        assertEquals("300*48", text(info, R.id.lengthTextView));
        // Compared with the cached ship's own speed formatting, so the test does not fix the
        // format.
        assertEquals(Cache.getShipById("100003").getSogString(), text(info, R.id.speedTextView));
        // A shared constant state means the flag background was loaded from that drawable
        // resource.
        assertSame(info.getResources().getDrawable(R.drawable.hkg).getConstantState(),
                info.findViewById(R.id.iv_flag).getBackground().getConstantState());
    }

    @Test
    public void archivesListTheRecordsUnderTheImo() {
        ShipInfoActivity info = openDetails("100003");
        // The archive block becomes visible only when its reply has been applied.
        waitUntil("archives", () -> info.findViewById(R.id.ll_archives).getVisibility() == View.VISIBLE);
        assertEquals("JADE HARBOUR", text(info, R.id.d_name));
        assertEquals("中国香港", text(info, R.id.d_country));
        TextView imo = info.findViewById(R.id.d_imo);
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertNotNull("drop-down mark for more records", imo.getCompoundDrawables()[2]);

        imo.performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list);
        // Two records exist under this IMO. Row 1 is the other one, and its view is a TextView
        // showing the IMO.
        assertEquals(2, list.getAdapter().getCount());
        View former = list.getAdapter().getView(1, null, list);
        assertEquals("9481234", ((TextView) former).getText().toString());
        // Choosing a record fills the block with that record and closes the popup.
        former.performClick();
        assertEquals("EASTERN JADE", text(info, R.id.d_name));
        assertFalse(popup.isShowing());
    }

    @Test
    public void weatherAtTheShipsPositionIsShown() {
        ShipInfoActivity info = openDetails("100001");
        // A non-empty wind speed marks the reply's arrival, and only one point request may have
        // been made.
        waitUntil("weather", () -> !text(info, R.id.windSpeedTextView).isEmpty());
        assertEquals(1, server.requestCount("/qixiang/point"));
        for (int id : new int[]{R.id.windSpeedTextView, R.id.windDirctionTextView, R.id.waveHeightTextView, R.id.surgeHeightTextView,
                R.id.surgeDirctionTextView, R.id.surgeCycleTextView, R.id.temperatureTextView, R.id.pressureTextView}) {
            // parseDouble throws on any non-numeric field, which fails the test. The value itself
            // is unused.
            Double.parseDouble(text(info, id));
        }
        assertTrue(text(info, R.id.humidityTextView).endsWith("％"));
    }

    @Test
    public void picturesArePagedWithTheirIndex() {
        ShipInfoActivity info = openDetails("100001");
        ViewPager pager = info.findViewById(R.id.viewpager);
        waitUntil("pictures", () -> pager.getAdapter() != null);
        // Three pictures give the index 1 and the total "/3". Moving to item 2 shows 3, so the
        // index is one-based.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("1", text(info, R.id.tv_num_index_1));
        assertEquals("/3", text(info, R.id.tv_num_index_2));
        pager.setCurrentItem(2);
        assertEquals("3", text(info, R.id.tv_num_index_1));
        assertTrue(pager.getChildAt(0) instanceof ViewPagerItemView);
    }

    @Test
    public void shareHandsTheShipToTheMapAndCloses() {
        ShipInfoActivity info = openDetails("100001");
        info.findViewById(R.id.btn_share_1).performClick();
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the share board is chosen. The details screen closes, and the map starts a
        // chooser that wraps the send Intent.
        board.getListView().performItemClick(null, 0, 0);
        assertTrue(info.isFinishing());

        Intent chooser = nextStarted(map);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("船名：华海6 MMSI：412608150"));
    }

    @Test
    public void aShipWithoutArchivesOrPicturesAndAUserWithoutAFix() {
        // Zeroing both coordinates leaves the user without a fix for this test.
        Consts.LAT = Consts.LON = 0;
        ShipInfoActivity info = openDetails("100012");
        // Weather, archive and pictures arrive as separate replies, so each is waited for before
        // the empty results are checked.
        waitUntil("weather and archive replies", () -> !text(info, R.id.windSpeedTextView).isEmpty()
                && server.requestCount("/ship/getihsdata") == 1);
        waitUntil("picture reply", () -> server.requestCount("/picture/ship") == 1
                && info.findViewById(R.id.iv_flag).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, info.findViewById(R.id.ll_archives).getVisibility());
        assertEquals("来自D+卫星", text(info, R.id.dataProviderTextView));
        TextView distance = info.findViewById(R.id.tv_distance);
        // Without a fix the field offers location permission, and tapping it shows a dialog about
        // the missing permission.
        assertEquals("开通定位权限>", distance.getText().toString());
        distance.performClick();
        assertTrue(CustomShipListActivityTest.messageOf(ShadowDialog.getLatestDialog()).contains("缺少定位权限"));
    }

    /** Android brings the details back with the map's Intent after the app's process was ended: the ship is no longer cached. */
    @Test
    public void detailsRestoredWithoutTheCachedShip() {
        map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        MapManager.showOneShip("100001");
        waitUntil("ship selected", () -> "100001".equals(Cache.selectShipId));
        map.findViewById(R.id.btn_detail).performClick();
        Intent details = nextStarted(map);
        // The cache is emptied after the Intent is built, so the Intent still names the ship while
        // Cache has no entry for it.
        Cache.allShip = new HashMap<>();
        ShipInfoActivity info = launch(details);
        waitUntil("picture reply", () -> server.requestCount("/picture/ship") == 1
                && info.findViewById(R.id.iv_flag).getVisibility() == View.INVISIBLE);
        // The screen must stay open and still make its picture request rather than close.
        assertFalse(info.isFinishing());
    }
}
