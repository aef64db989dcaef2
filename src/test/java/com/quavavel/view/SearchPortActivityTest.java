/*
 * Tests SearchPortActivity as the map's port button opens it: picking a match centres the map on
 * that port, and the history keeps only the ten latest picks, even after PortCache is emptied in
 * memory. Each test starts with an empty in-memory history. The map is created once per test and
 * reused by open(), so each pick starts the port screen from the same map. rows binds every
 * adapter position into a fresh holder, so names can be read for rows that are not on screen.
 */
package com.quavavel.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.mapsdk.views.MapView;
import com.quavavel.storage.PortCache;
import com.quavavel.test.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SearchPortActivityTest extends AppTest {
    private MapActivity map;

    @Before
    public void noHistory() {
        RuntimeEnvironment.getApplication(); // PortCache loads its ports through the App
        // Emptying the in-memory list keeps picks from earlier tests out of each test.
        PortCache.searchPorts = new ArrayList<>();
    }

    /** The port screen as the map's port button opens it. */
    private SearchPortActivity open() {
        // Reused so the map that opened the port screen is the one whose centre is checked.
        if (map == null) map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.findViewById(R.id.btn_port).performClick();
        return launch(nextStarted(map));
    }

    /** The port names of all rows, bound as the list binds them. */
    private static List<String> rows(SearchPortActivity a) {
        RecyclerView rv = a.findViewById(R.id.rv);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // One holder of view type 0 is created and bound for each position, so no layout or
            // scrolling is needed.
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
            ad.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.port)).getText().toString());
        }
        return out;
    }

    /** Types text and picks the first match. */
    private SearchPortActivity pick(String text) {
        SearchPortActivity a = open();
        ((EditText) a.findViewById(R.id.tv_port)).setText(text);
        RecyclerView rv = a.findViewById(R.id.rv);
        // The first row is clicked only once its country view is shown.
        waitUntil("matches for " + text, () -> rv.getChildCount() > 0 && rv.getChildAt(0).findViewById(R.id.country).isShown());
        rv.getChildAt(0).performClick();
        return a;
    }

    @Test
    public void aPickedPortOpensTheMapCentredOnIt() {
        SearchPortActivity a = pick("青");  // pinyin "qing" as the English prefix
        assertEquals(MapActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        MapView mv = map.findViewById(R.id.map_view);
        // The map moves after the port screen hands back, so latitude is polled, and longitude and
        // zoom are then read once.
        waitUntil("the map centred", () -> Math.abs(mv.getCenter().getLatitude() - 36.07) < 1e-6);
        assertEquals(120.32, mv.getCenter().getLongitude(), 1e-6);
        assertEquals(11, mv.getZoomLevel(), 0);
    }

    @Test
    public void theTenLatestPortsAreKept() {
        // Eleven picks against a history of ten, so exactly one pick must drop out.
        for (String p : new String[]{"shan", "ning", "qing", "tian", "dali", "xiam", "shen", "guan", "hong", "sing", "busa"}) pick(p);
        PortCache.searchPorts = new ArrayList<>();  // a new start reads the history back
        SearchPortActivity a = open();
        waitUntil("history", () -> rows(a).size() == 10);
        // One port must be missing from the ten rows, and the last row must be the one expected.
        assertFalse(rows(a).contains("上海"));
        assertEquals("釜山", rows(a).get(rows(a).size() - 1));
    }
}
