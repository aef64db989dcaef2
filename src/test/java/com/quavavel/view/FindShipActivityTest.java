/*
 * Robolectric tests of ship and port search. The map's search box starts FindShipActivity, and
 * typing fills the list with prompt results from /search/auto. The search IME action replaces
 * those with /search/search results. Picking a row finishes the screen and either selects and
 * centres a ship or centres the map on a port at zoom 11. Picks are kept as history, shown again
 * on reopening, trimmed to the ten latest, and removable one at a time by long press or all
 * together through a delete-history row.
 */
package com.quavavel.view;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.mapsdk.geometry.LatLng;
import com.quavavel.mapsdk.views.MapView;
import com.quavavel.model.Ship;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FindShipActivityTest extends AppTest {
    /**
     * Created on the first open() and reused by every later one in the test, so picks and map
     * checks all act on the same map.
     */
    private MapActivity map;

    /** The search screen as the map's search box opens it. */
    private FindShipActivity open() {
        if (map == null) map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.findViewById(R.id.tv_search).performClick();
        return launch(nextStarted(map));
    }

    /** Types kw and waits for the prompt results. */
    static ListView type(FindShipActivity f, String kw) {
        ListView lv = f.findViewById(R.id.lv_ship_listView);
        // Results arrive as a new adapter, so comparing against the adapter held before typing
        // tells when they have come.
        ListAdapter before = lv.getAdapter();
        ((EditText) f.findViewById(R.id.etSearch)).setText(kw);
        waitUntil("results for " + kw, () -> lv.getAdapter() != before);
        return lv;
    }

    static View row(ListView lv, int i) {
        // Returns the itemView inside a freshly inflated row; clicks and long clicks in these
        // tests are sent to it.
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.itemView);
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvShipName);
            // Rows without tvShipName, such as the delete-history row, are left out of the names.
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    private void pick(String kw, int i) {
        FindShipActivity f = open();
        ListView lv = type(f, kw);
        // A negative i counts from the end: with 8 results, -1 picks row 7. This is how the port
        // listed after the ships is chosen.
        row(lv, i < 0 ? lv.getAdapter().getCount() + i : i).performClick();
        assertTrue(f.isFinishing());
    }

    @Test
    public void searchListsShipsAndPorts_aShipPickSelectsAndCentresIt() {
        FindShipActivity f = open();
        ListView lv = type(f, "hai");
        assertEquals(1, server.requestCount("/search/auto"));
        assertEquals("HUA HAI 6 华海6", names(lv).get(0));
        assertTrue(names(lv).contains("上海 [CNSHA]"));

        ListAdapter prompt = lv.getAdapter();
        ((EditText) f.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("search", () -> lv.getAdapter() != prompt);
        assertEquals(1, server.requestCount("/search/search"));

        row(lv, 0).performClick();
        waitUntil("the ship selected", () -> "100001".equals(Cache.selectShipId));
        Ship ship = Cache.getShipById("100001");
        assertTrue(ship.isSelected);
        LatLng c = ((MapView) map.findViewById(R.id.map_view)).getCenter();
        // A tolerance of 1e-6 allows for floating-point rounding in the map centre.
        assertEquals(ship.getLatLng().getLatitude(), c.getLatitude(), 1e-6);
        assertEquals(ship.getLatLng().getLongitude(), c.getLongitude(), 1e-6);
    }

    @Test
    public void aPortPickCentresTheMapOnThePort() {
        pick("shanghai", -1);
        // Drains the main looper so the map's move to the port has run before its centre and zoom
        // are read.
        idle();
        LatLng c = ((MapView) map.findViewById(R.id.map_view)).getCenter();
        assertEquals(31.36, c.getLatitude(), 1e-6);
        assertEquals(121.6, c.getLongitude(), 1e-6);
        assertEquals(11, ((MapView) map.findViewById(R.id.map_view)).getZoomLevel(), 0);
    }

    @Test
    public void historyIsKeptAndTrimmedToTheTenLatest() {
        for (int i = 0; i < 10; i++) pick("9", i);  // IMO prefix: the first ten seed ships
        // The eleventh pick drops the oldest. Of ship picks 0 to 9, only 1 to 9 remain, listed
        // oldest first, so the history starts with the second ship and ends with the port.
        pick("shanghai", -1);
        ListView lv = open().findViewById(R.id.lv_ship_listView);
        List<String> names = names(lv);
        assertEquals(10, names.size());
        assertEquals("MIN HANG 18 闽航18", names.get(0));
        assertEquals("上海 [CNSHA]", names.get(9));
    }

    @Test
    public void historyEntriesAreDeletedByLongPressAndClearedTogether() {
        pick("hua hai", 0);
        pick("shanghai", -1);
        pick("min hang", 0);
        FindShipActivity f = open();
        ListView lv = f.findViewById(R.id.lv_ship_listView);
        assertEquals(List.of("HUA HAI 6 华海6", "上海 [CNSHA]", "MIN HANG 18 闽航18"), names(lv));

        // Deleting index 1 removes the port from the open list. Deleting index 0 then leaves only
        // MIN HANG 18, which is checked on a newly opened screen to show that the removal was
        // saved.
        confirmDelete(lv, 1);
        assertEquals(List.of("HUA HAI 6 华海6", "MIN HANG 18 闽航18"), names(lv));
        confirmDelete(lv, 0);
        assertEquals(List.of("MIN HANG 18 闽航18"), names(open().findViewById(R.id.lv_ship_listView)));

        FindShipActivity g = open();
        ListView glv = g.findViewById(R.id.lv_ship_listView);
        glv.getAdapter().getView(1, null, glv).performClick();  // the delete-history row
        assertEquals(0, glv.getAdapter().getCount());
        // Reopening shows the clear was stored and did not just empty the visible adapter.
        assertEquals(0, open().<ListView>findViewById(R.id.lv_ship_listView).getAdapter().getCount());
    }

    private static void confirmDelete(ListView lv, int i) {
        row(lv, i).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete takes effect on the dialog's positive button. The looper is idled so that the
        // list refresh it posts runs before the caller reads names.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
