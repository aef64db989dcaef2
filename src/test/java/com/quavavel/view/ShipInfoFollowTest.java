/*
 * Tests the follow button on ShipInfoActivity. Following adds the MMSI to the default group both
 * in Cache.customList and in the server's groups, a logged-out follow first goes through
 * LoginActivity, unfollowing removes the ship after confirmation, and a follow past the limit
 * shows the limit toast. openFromMap builds a MapActivity, waits for both follow groups to be
 * cached, then selects the ship and opens its details, where the button's label shows whether the
 * ship is already followed. defaultGroup reads group 0 from either the cache or
 * RequestUtils.getGroup().
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quavavel.android.R;
import com.quavavel.consts.Consts;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.RequestUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class ShipInfoFollowTest extends AppTest {

    /** Selects the ship on the map (as a search or the follow list does) and opens its details. */
    private static ShipInfoActivity openFromMap(String mmsi, String shipId) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Both follow groups must be cached before the ship is selected and its details open.
        waitUntil("the follows", () -> Cache.customList.size() == 2);
        MapManager.showOneShip(mmsi);
        waitUntil("selected", () -> shipId.equals(Cache.selectShipId));
        map.findViewById(R.id.btn_detail).performClick();
        return launch(nextStarted(map));
    }

    private static String button(ShipInfoActivity info) {
        return ((Button) info.findViewById(R.id.btn_custom_1)).getText().toString();
    }

    /** MMSIs followed in the default group, in the cache and on the server. */
    private static List<String> defaultGroup(List<ShipGroupBean.Data> groups) {
        List<String> out = new ArrayList<>();
        // Index 0 is the default group in both the cached and the server lists.
        for (ShipGroupBean.Ship s : groups.get(0).UserShips) out.add(s.MMSI);
        return out;
    }

    @Test
    public void followPutsTheShipInTheDefaultGroup() {
        login();
        ShipInfoActivity info = openFromMap("413377520", "100002");
        // Not yet followed, so the button offers to follow. After the success toast it offers to
        // unfollow.
        assertEquals("关注", button(info));
        info.findViewById(R.id.btn_custom_1).performClick();
        waitUntil("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("取消关注", button(info));
        // Checked in the cache and then on the server, so both must hold the new follow.
        assertTrue(defaultGroup(Cache.customList).contains("413377520"));
        assertTrue(defaultGroup(RequestUtils.getGroup().data).contains("413377520"));
    }

    /** Logged out: 关注 opens the login; the login clears the map's user data, then 关注 on the same screen follows. */
    @Test
    public void followAfterTheLoginPrompt() {
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        // Logged out, the ship is reached through a search and a tap on its result, which selects
        // it on the map.
        map.findViewById(R.id.tv_search).performClick();
        FindShipActivity find = launch(nextStarted(map));
        ListView lv = FindShipActivityTest.type(find, "min hang");
        FindShipActivityTest.row(lv, 0).performClick();
        waitUntil("selected", () -> "100002".equals(Cache.selectShipId));
        map.findViewById(R.id.btn_detail).performClick();
        ShipInfoActivity info = launch(nextStarted(map));
        info.findViewById(R.id.btn_custom_1).performClick();
        // Logged out, the follow tap opens LoginActivity and follows nothing.
        Activity login = launch(nextStarted(info));
        ((EditText) login.findViewById(R.id.etUserName)).setText(SEED_USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(SEED_PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes, and the details screen underneath stays open. Its second tap
        // then follows.
        waitUntil("login", () -> login.isFinishing());

        info.findViewById(R.id.btn_custom_1).performClick();
        waitUntil("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("取消关注", button(info));
        // The follow list opened from the same map must show the ship in group 0.
        assertNotNull(CustomShipListActivityTest.row(CustomShipListActivityTest.openList(map), 0, "闽航18"));
    }

    @Test
    public void unfollowDeletesTheFollowTheMapPassed() {
        login();
        ShipInfoActivity info = openFromMap("412608150", "100001");
        // This ship starts followed, so the tap unfollows. It asks for confirmation, which
        // confirm() gives.
        assertEquals("取消关注", button(info));
        info.findViewById(R.id.btn_custom_1).performClick();
        CustomShipListActivityTest.confirm();
        waitUntil("unfollowed", () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", button(info));
        assertFalse(defaultGroup(Cache.customList).contains("412608150"));
        assertFalse(defaultGroup(RequestUtils.getGroup().data).contains("412608150"));
    }

    @Test
    public void theTwentyFirstFollowShowsTheLimit() {
        login();
        // Sixteen follows are added directly through RequestUtils, and each must get a non-empty
        // reply. Together with the seeded follows, the tap below is the twenty-first.
        for (String mmsi : ("636019870 538007710 351228000 352001560 440113570 431004820 219018760 413501230 "
                + "412209870 413812340 477880120 563110450 636092210 538090330 351300120 440220450").split(" ")) {
            assertFalse(RequestUtils.addShip(mmsi, "", "", "").isEmpty());
        }
        ShipInfoActivity info = openFromMap("413377520", "100002");
        info.findViewById(R.id.btn_custom_1).performClick();
        // The toast ends with Consts.TelNumber, and the button keeps its follow label, so no
        // follow was added.
        waitUntil("the limit toast", () -> ("关注船数量已达上限，关注更多请联系客服" + Consts.TelNumber).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("关注", button(info));
    }
}
