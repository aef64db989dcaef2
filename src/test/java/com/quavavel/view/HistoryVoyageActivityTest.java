/*
 * Robolectric tests of history voyages. query() selects a ship, taps btn_history, and launches
 * SearchHistoryActivity from the intent the map started for a result. It then picks dates in that
 * activity's DatePickerDialogs, taps 查询, and feeds the activity's result back into the map by
 * hand. The map then starts HistoryVoyageActivity for request code 1004, with the ship id and the
 * voyage list as extras. openVoyages builds that screen from the intent and keeps the list and the
 * controller in fields. Tests compare cards and text rows against the list, check what a card
 * click returns, and cover range checks and ranges without port calls.
 */
package com.quavavel.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.*;

/** A ship's history voyages, from the map's 历史航次 over a chosen range, in card and text mode. */
public class HistoryVoyageActivityTest extends AppTest {
    /**
     * Set by openVoyages from the intent's list extra; cards and text rows are compared against
     * it.
     */
    private ArrayList<HistoryVoyage.DataBean> list;
    /**
     * Kept so a test can drive the voyages screen through pause, stop and destroy.
     */
    private ActivityController<HistoryVoyageActivity> screen;

    private static void pickDate(Activity a, int viewId, int daysBack) {
        a.findViewById(viewId).performClick();
        Calendar c = Calendar.getInstance();
        // Dates are counted back from the current day, so tests use relative days rather than
        // fixed dates.
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, which is what DatePickerDialog.updateDate expects.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();  // the dialog hands the click on through its handler
    }

    private static void search(SearchHistoryActivity a) {
        // 查询 is found by its text among the touchable views rather than by id, and each matching
        // view is clicked.
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && "查询".contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    /** Selects a ship on the map, asks its ship panel's 历史航次 for a range of days back and hands the range to the map. */
    private static void query(MapActivity map, String shipId, int fromDaysBack, int toDaysBack) {
        // Selects the ship through MapManager, then waits until Cache.selectShipId agrees before
        // btn_history is used.
        MapManager.showOneShip(shipId);
        waitUntil("ship selected", () -> shipId.equals(Cache.selectShipId));
        map.findViewById(R.id.btn_history).performClick();
        ShadowActivity.IntentForResult range = Shadows.shadowOf(map).getNextStartedActivityForResult();
        SearchHistoryActivity search = launch(range.intent);
        pickDate(search, R.id.tv_search_start_time, fromDaysBack);
        // When toDaysBack is 0, the end date is not picked.
        if (toDaysBack > 0) pickDate(search, R.id.tv_search_end_time, toDaysBack);
        search(search);
        // The launched activity is not linked to the map, so SearchHistoryActivity's result code
        // and intent are handed over with receiveResult, under the intent the map started.
        Shadows.shadowOf(map).receiveResult(range.intent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
    }

    private static ShadowActivity.IntentForResult voyagesStarted(MapActivity map) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // The assignment inside the lambda keeps the started intent in the array, so it can be
        // returned once it is non-null.
        waitUntil("voyages", () -> (next[0] = Shadows.shadowOf(map).getNextStartedActivityForResult()) != null);
        assertEquals(1004, next[0].requestCode);
        return next[0];
    }

    private static MapActivity map() {
        login();
        return launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
    }

    /** Seed ship 100001's voyages of the last 20 days, through the map and SearchHistoryActivity. */
    private HistoryVoyageActivity openVoyages() {
        MapActivity map = map();
        query(map, "100001", 20, 0);
        ShadowActivity.IntentForResult next = voyagesStarted(map);
        assertEquals("100001", next.intent.getStringExtra("shipId"));
        list = next.intent.getParcelableArrayListExtra("list");
        // At least three voyages are needed, because the tests read indexes 0 and 1 and the last
        // one.
        assertTrue(list.size() >= 3);
        screen = Robolectric.buildActivity(HistoryVoyageActivity.class, next.intent).setup();
        HistoryVoyageActivity voyages = screen.get();
        // getChildAt works only on laid-out cards, so the wait is for the RecyclerView to have
        // children.
        waitUntil("cards", () -> cards(voyages).getChildCount() > 0);
        return voyages;
    }

    private static RecyclerView cards(HistoryVoyageActivity a) {
        return a.findViewById(R.id.rcv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void voyagesShowAsCardsAndAsText() {
        HistoryVoyageActivity voyages = openVoyages();
        assertEquals(list.size(), cards(voyages).getAdapter().getItemCount());
        View card = cards(voyages).getChildAt(1);
        HistoryVoyage.DataBean v = list.get(1);
        assertEquals(v.getDepartPortName(), text(card, R.id.tv_port_start));
        assertEquals(v.getDestPortName(), text(card, R.id.tv_port_end));
        assertEquals(v.StartTime, text(card, R.id.tv_start_time));
        assertEquals(v.ATA, text(card, R.id.tv_end_time));
        assertEquals(v.SailingSpeed + "kn", text(card, R.id.tv_velocity));
        // Until the ship leaves the port its figures are unknown.
        HistoryVoyage.DataBean latest = list.get(0);
        assertEquals(latest.ATD.isEmpty() ? "未知" : latest.SailingHours + "h", text(cards(voyages).getChildAt(0), R.id.tv_time1));

        TextView corner = voyages.findViewById(R.id.tv_corner);
        // The corner label names the mode it switches to: 文字 while cards show, and 卡片 after the
        // switch to text.
        assertEquals("文字", corner.getText().toString());
        corner.performClick();
        // lv_history_text exists only in text mode, so its appearance marks the switch. The return
        // trip waits for it to go and for rcv to be back.
        waitUntil("text mode", () -> voyages.findViewById(R.id.lv_history_text) != null);
        ListView lv = voyages.findViewById(R.id.lv_history_text);
        assertEquals(list.size(), lv.getAdapter().getCount());
        HistoryVoyage.DataBean last = list.get(list.size() - 1);
        View row = lv.getAdapter().getView(list.size() - 1, null, lv);
        // A port in 中国 is shown by Port, any other by PortEn, and both the port and the country
        // are upper-cased.
        String port = "中国".equals(last.PortCountry) ? last.Port : last.PortEn;
        assertEquals(port.toUpperCase() + " / " + last.PortCountry.toUpperCase(), text(row, R.id.tv_port_name));
        // substring(5) drops the first five characters of ATA, which for a value starting
        // yyyy-MM-dd are the year and its dash.
        assertEquals("ATA:" + last.ATA.substring(5), text(row, R.id.tv_arrive_port1));
        assertEquals("卡片", corner.getText().toString());

        corner.performClick();
        waitUntil("card mode", () -> voyages.findViewById(R.id.rcv) != null && voyages.findViewById(R.id.lv_history_text) == null);
    }

    @Test
    public void aCardClickHandsThatVoyagesTrackBack() {
        HistoryVoyageActivity voyages = openVoyages();
        cards(voyages).getChildAt(1).findViewById(R.id.cd).performClick();
        waitUntil("the track", voyages::isFinishing);
        assertEquals(10, Shadows.shadowOf(voyages).getResultCode());
        Intent result = Shadows.shadowOf(voyages).getResultIntent();
        assertEquals("100001", result.getStringExtra("shipId"));
        assertNull(result.getStringExtra("TerminalID"));
        assertEquals(1, result.getIntExtra("position", -1));
        // track1 must be the voyage at the clicked index, matched by StartTime against the same
        // entry of the list.
        assertEquals(list.get(1).StartTime, ((HistoryVoyage.DataBean) result.getParcelableExtra("track1")).StartTime);
    }

    /** A card tapped, then the screen left before the track comes: a reply without track is still told. */
    @Test
    public void aTrackReplyAfterLeavingIsToldWithoutACrash() {
        HistoryVoyageActivity voyages = openVoyages();
        // The same account logs in on another device, so the track request gets none.
        NetUtils.doGet("http://open3.chartsite.example/auth/login?user=" + SEED_USER + "&pwd=" + SEED_PASSWORD + "&src=1&did=other");
        cards(voyages).getChildAt(1).findViewById(R.id.cd).performClick();
        // The screen is torn down in lifecycle order after the track request has gone out, so the
        // reply arrives with no activity left.
        screen.pause().stop().destroy();
        waitUntil("the reply", () -> "无航次轨迹".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** LION CREST (563041200): 20 days open its voyages; a day on which it reached no port says 暂无航次信息. */
    @Test
    public void aRangeWithoutPortCallsSaysSo() {
        MapActivity map = map();
        query(map, "100004", 20, 0);
        ArrayList<HistoryVoyage.DataBean> calls = voyagesStarted(map).intent.getParcelableArrayListExtra("list");
        assertFalse(calls.isEmpty());
        // Starting two days back, the loop steps back one day at a time until it finds a day with
        // no arrival in the 20-day list. For example, arrivals two and three days back give day 4.
        int day = 2;
        while (arrivedOn(calls, day)) day++;
        // The range runs from day days back to day - 1 days back, one day wide; with day 4 it is 4
        // to 3 days back.
        query(map, "100004", day, day - 1);
        waitUntil("暂无航次信息", () -> "暂无航次信息".equals(ShadowToast.getTextOfLatestToast()));
        // For a range without port calls, only the toast appears and no voyages screen is started.
        assertNull(Shadows.shadowOf(map).getNextStartedActivityForResult());
    }

    private static boolean arrivedOn(ArrayList<HistoryVoyage.DataBean> calls, int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        // ATA values are matched on their yyyy-MM-dd prefix, so the time of day plays no part.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        for (HistoryVoyage.DataBean v : calls) {
            if (v.ATA.startsWith(date)) return true;
        }
        return false;
    }

    @Test
    public void theRangeMustBeOrderedAndWithinTheUsersTrackDays() {
        login();
        SearchHistoryActivity search = launch(new Intent(RuntimeEnvironment.getApplication(), SearchHistoryActivity.class));
        // 31 days back goes past the 30 days that the toast gives as the limit.
        pickDate(search, R.id.tv_search_start_time, 31);
        search(search);
        assertEquals("只能查询最近30天的历史航次", ShadowToast.getTextOfLatestToast());
        pickDate(search, R.id.tv_search_start_time, 3);
        // Equal start and end dates are refused, so the start must fall strictly before the end.
        pickDate(search, R.id.tv_search_end_time, 3);
        search(search);
        assertEquals("开始时间需小于结束时间", ShadowToast.getTextOfLatestToast());
        // A refused range leaves the search screen open.
        assertFalse(search.isFinishing());
    }
}
