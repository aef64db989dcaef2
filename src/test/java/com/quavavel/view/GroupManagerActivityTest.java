/*
 * Robolectric tests of group management. Before each test, login() and CustomShipListActivity load
 * two groups into Cache.customList. The list's tv_corner then starts GroupManagerActivity, kept as
 * a controller so that tests can pause and resume it. submit() drives ModifyGroupActivity from a
 * given click. Each test checks the toast, whether ModifyGroupActivity finished, Cache.customList,
 * and the server's groups read through RequestUtils.getGroup(). AddGroup requests are counted to
 * show that duplicate names are refused before any request.
 */
package com.quavavel.view;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.RequestUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

public class GroupManagerActivityTest extends AppTest {
    private ActivityController<GroupManagerActivity> manager;

    /** The follow list's 分组管理 opens the manager with the groups the list loaded. */
    @Before
    public void openManager() {
        login();
        CustomShipListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), CustomShipListActivity.class));
        // Both groups must be cached before the manager opens, since later checks count from 2.
        waitUntil("groups", () -> Cache.customList.size() == 2);
        list.findViewById(R.id.tv_corner).performClick();
        manager = Robolectric.buildActivity(GroupManagerActivity.class, nextStarted(list)).setup();
    }

    private View row(String name) {
        ListView lv = manager.get().findViewById(R.id.lv_group_manager);
        View[] found = new View[1];
        // Only rows attached to the ListView are scanned. The match comes out through a
        // one-element array because the lambda cannot assign a local.
        waitUntil("row " + name, () -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_groupName)).getText().toString())) found[0] = lv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens ModifyGroupActivity from a click in the manager, types name and taps 完成. */
    private ModifyGroupActivity submit(View click, String name) {
        click.performClick();
        ModifyGroupActivity modify = launch(nextStarted(manager.get()));
        ((EditText) modify.findViewById(R.id.et_groupName)).setText(name);
        modify.findViewById(R.id.text_3).performClick();
        modify.findViewById(R.id.tv_corner).performClick();
        return modify;
    }

    private static List<ShipGroupBean.Data> serverGroups() {
        // Reads the groups back from the server rather than the cache, so assertions see what was
        // stored there.
        return RequestUtils.getGroup().data;
    }

    @Test
    public void addGroupReachesTheServerAndIsListed() {
        ModifyGroupActivity modify = submit(manager.get().findViewById(R.id.tv_corner), "远洋船队");
        waitUntil("added", modify::isFinishing);
        assertEquals("添加分组成功", ShadowToast.getTextOfLatestToast());
        // Index 2: the two groups present at setup keep indexes 0 and 1, and the new group follows
        // them.
        ShipGroupBean.Data added = serverGroups().get(2);
        assertEquals("远洋船队", added.GroupName);
        assertEquals("#ed1b24", added.Color);

        // Pausing and resuming the manager after the return from ModifyGroupActivity is what lets
        // row() find the new group.
        manager.pause().resume();
        assertNotNull(row("远洋船队"));
        // The same name again in this visit is now a duplicate.
        ModifyGroupActivity again = submit(manager.get().findViewById(R.id.tv_corner), "远洋船队");
        assertEquals("该分组已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // One AddGroup request in total, from the first add; the duplicate was stopped before
        // sending.
        assertEquals(1, server.requestCount("AddGroup"));
    }

    @Test
    public void aNewGroupWithAnExistingNameIsRefused() {
        ModifyGroupActivity modify = submit(manager.get().findViewById(R.id.tv_corner), "我的船队");
        assertEquals("该分组已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        // 我的船队 is one of the groups present at setup, so the refusal happens without any AddGroup
        // request.
        assertEquals(0, server.requestCount("AddGroup"));
    }

    @Test
    public void editRenamesTheGroup() {
        ModifyGroupActivity modify = submit(row("我的船队").findViewById(R.id.tv_edit), "近海船队");
        // The old name appears with its label in et_oldGroupName, showing that the edit screen
        // received the group from the clicked row.
        assertEquals("旧组名  我的船队", ((TextView) modify.findViewById(R.id.et_oldGroupName)).getText().toString());
        waitUntil("edited", modify::isFinishing);
        assertEquals("修改分组成功", ShadowToast.getTextOfLatestToast());
        // Index 1 in both the cache and the server: a rename keeps the group in place.
        assertEquals("近海船队", Cache.customList.get(1).GroupName);
        assertEquals("近海船队", serverGroups().get(1).GroupName);
    }

    @Test
    public void deleteMovesItsShipsToTheDefaultGroup() {
        row("我的船队").findViewById(R.id.tv_delete).performClick();
        // Uses the dialog-accepting helper from CustomShipListActivityTest.
        CustomShipListActivityTest.confirm();
        waitUntil("deleted", () -> Cache.customList.size() == 1);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        // With 我的船队 gone, its ships join the remaining group, which then holds 4 ships, and the
        // server lists a single group.
        assertEquals(4, Cache.customList.get(0).UserShips.size());
        assertEquals(1, serverGroups().size());
    }

    /** The same account logged in on another device, so the server refuses the new group: it is not listed as added. */
    @Test
    public void aRefusedNewGroupIsNotAdded() {
        NetUtils.doGet("http://open3.chartsite.example/auth/login?user=" + SEED_USER + "&pwd=" + SEED_PASSWORD + "&src=1&did=other");
        ModifyGroupActivity modify = submit(manager.get().findViewById(R.id.tv_corner), "远洋船队");
        waitUntil("the refusal", () -> "添加分组失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());
        // The cache still holds the two groups from setup, so nothing was added after the refusal.
        assertEquals(2, Cache.customList.size());
    }
}
