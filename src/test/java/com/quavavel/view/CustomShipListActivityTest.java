/*
 * Robolectric tests of the follow list. After login, the map's follow button starts
 * CustomShipListActivity. A ship row is found by expanding its group and scanning the attached
 * rows for the ship's name. Clicking a row finishes the list and must leave the ship selected in
 * Cache and named on the map. A row's delete goes through an AlertDialog that confirm() accepts
 * before the toast and the server state are checked. confirm() is also called by
 * GroupManagerActivityTest after its own delete.
 */
package com.quavavel.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.RequestUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class CustomShipListActivityTest extends AppTest {

    /** Opens the follow list from the map's 关注 button and waits for its groups. */
    static CustomShipListActivity openList(MapActivity map) {
        map.findViewById(R.id.btn_follow).performClick();
        CustomShipListActivity list = launch(nextStarted(map));
        // The expandable list's adapter being set is taken as the sign that the groups have
        // arrived, so rows are not looked for before then.
        waitUntil("groups", () -> ((ExpandableListView) list.findViewById(R.id.elv_showships)).getExpandableListAdapter() != null);
        return list;
    }

    /** The follow row named name, after expanding its group. */
    static View row(CustomShipListActivity list, int group, String name) {
        ExpandableListView elv = list.findViewById(R.id.elv_showships);
        // Children of an ExpandableListView exist as rows only while their group is expanded, so
        // the group is expanded before the scan.
        elv.expandGroup(group);
        // A one-element array lets the lambda hand the matching row out, since a lambda can only
        // capture effectively final locals.
        View[] found = new View[1];
        waitUntil("row " + name, () -> {
            // Only rows currently attached to the list are scanned, and a row without tv_shipName
            // gives null and is skipped.
            for (int i = 0; i < elv.getChildCount(); i++) {
                TextView t = elv.getChildAt(i).findViewById(R.id.tv_shipName);
                if (t != null && name.equals(t.getText().toString())) found[0] = elv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Clicks the latest dialog's positive button, then idles the main looper so that work posted
     * by the click runs before the caller asserts.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followsByGroupWithFlagsAndAClickSelectsTheShipOnTheMap() {
        login();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        CustomShipListActivity list = openList(map);
        assertTrue(visibleTexts(list).containsAll(List.of("我的关注", "未分组", "我的船队")));

        TextView huahai = row(list, 0, "华海6").findViewById(R.id.tv_shipName);
        // Index 0 of getCompoundDrawables is the left drawable. Comparing constant states checks
        // that it comes from R.drawable.chn without requiring the same Drawable instance.
        Drawable flag = huahai.getCompoundDrawables()[0];
        assertSame(list.getResources().getDrawable(R.drawable.chn).getConstantState(), flag.getConstantState());

        huahai.performClick();
        // The list finishes at once on the click, while the map's selection lands later, hence the
        // wait on Cache.selectShipId before the map's name is read.
        assertTrue(list.isFinishing());
        waitUntil("the ship selected on the map", () -> "100001".equals(Cache.selectShipId));
        assertEquals("华海6", ((TextView) map.findViewById(R.id.tv_ship_name)).getText().toString());
    }

    @Test
    public void theFollowButtonLoggedOutOpensLogin() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.findViewById(R.id.btn_follow).performClick();
        // Without login(), the same button starts LoginActivity instead of the follow list.
        assertEquals(LoginActivity.class.getName(), nextStarted(map).getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheFollowOnTheServerAndInTheList() {
        login();
        CustomShipListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), CustomShipListActivity.class));
        row(list, 0, "LION CREST").findViewById(R.id.tv_delete).performClick();
        confirm();
        waitUntil("deleted", () -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));

        // Both the local cache and a fresh read of the server's groups are checked, so a delete
        // that updated only one side fails here.
        assertEquals(1, Cache.customList.get(0).UserShips.size());
        List<String> left = new ArrayList<>();
        for (ShipGroupBean.Data g : RequestUtils.getGroup().data) for (ShipGroupBean.Ship s : g.UserShips) left.add(s.UserShipID);
        assertEquals(List.of("501", "503", "504"), left);
    }

    @Test
    public void aLostSessionShowsTheLoginDialog() {
        login();
        // The same account logs in on another device.
        NetUtils.doGet("http://open3.chartsite.example/auth/login?user=" + SEED_USER + "&pwd=" + SEED_PASSWORD + "&src=1&did=other");
        CustomShipListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), CustomShipListActivity.class));
        // The list is opened only after the second login, so its requests run with the displaced
        // session and must raise a dialog whose message contains 其他设备.
        waitUntil("login dialog", () -> messageOf(ShadowDialog.getLatestDialog()).contains("其他设备"));
        confirm();
        // Accepting that dialog must clear UserService.isLogin and start LoginActivity from the
        // list.
        assertFalse(UserService.isLogin);
        assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    static String messageOf(Dialog d) {
        // A null dialog, or one without android.R.id.message, yields an empty string, so the wait
        // can call this before any dialog exists.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }
}
