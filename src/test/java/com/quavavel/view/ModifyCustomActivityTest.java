/*
 * Exercises ModifyCustomActivity, the editor reached from a follow's edit link in
 * CustomShipListActivity: moving a follow to another group and renaming it, moving one back to the
 * default group, refusing a blank name, and reporting a lost connection. The @Before step logs in,
 * opens the list, waits for both groups in Cache.customList and opens the editor on a row of group
 * 0, so each test starts with modify on that ship. The list's ActivityController is kept so a test
 * can pause and resume it, and rows are found with CustomShipListActivityTest.row.
 */
package com.quavavel.view;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.ShipGroupBean;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;
import com.quavavel.utils.RequestUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class ModifyCustomActivityTest extends AppTest {
    /**
     * Kept as a controller rather than an activity, so moveToAnotherGroupAndRename can pause and
     * resume the list.
     */
    private ActivityController<CustomShipListActivity> list;
    private ModifyCustomActivity modify;

    /** The follow list's 编辑 on 华海6 (default group) opens the editor. */
    @Before
    public void openEditor() {
        login();
        list = Robolectric.buildActivity(CustomShipListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomShipListActivity.class)).setup();
        // Both follow groups must be cached before a row is looked up and clicked.
        waitUntil("groups", () -> Cache.customList.size() == 2);
        CustomShipListActivityTest.row(list.get(), 0, "华海6").findViewById(R.id.tv_edit).performClick();
        modify = launch(nextStarted(list.get()));
    }

    @Test
    public void moveToAnotherGroupAndRename() {
        // The group field opens a list dialog. Item 1 is the second group, whose name the field
        // then shows.
        modify.findViewById(R.id.et_groupName).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("我的船队", ((TextView) modify.findViewById(R.id.et_groupName)).getText().toString());
        ((EditText) modify.findViewById(R.id.et_customShipName)).setText("华海六号");
        modify.findViewById(R.id.btn_submit).performClick();
        // Saving is asynchronous, and the editor finishes only after the server accepts the
        // change.
        waitUntil("saved", modify::isFinishing);
        assertEquals("修改关注成功", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the list makes it load the groups again. Group 1 then holds three
        // ships, the moved and renamed one among them.
        list.pause().resume();
        waitUntil("the list reloaded", () -> Cache.customList.get(1).UserShips.size() == 3);
        assertNotNull(CustomShipListActivityTest.row(list.get(), 1, "华海六号"));
    }

    /** The picker reads 未分组 for the default group, and picking it moves a follow back there on the server. */
    @Test
    public void moveBackToTheDefaultGroup() {
        // This ship is in group 1, so choosing item 0 moves it back to the default group.
        CustomShipListActivityTest.row(list.get(), 1, "JADE HARBOUR").findViewById(R.id.tv_edit).performClick();
        ModifyCustomActivity jade = launch(nextStarted(list.get()));
        jade.findViewById(R.id.et_groupName).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("未分组", items.getAdapter().getItem(0));
        assertEquals("我的船队", items.getAdapter().getItem(1));
        items.performItemClick(null, 0, 0);
        assertEquals("未分组", ((TextView) jade.findViewById(R.id.et_groupName)).getText().toString());
        jade.findViewById(R.id.btn_submit).performClick();
        waitUntil("saved", jade::isFinishing);
        // Checked on the server's group list, not the cache: group 0 must now contain this ship's
        // MMSI.
        boolean moved = false;
        for (ShipGroupBean.Ship s : RequestUtils.getGroup().data.get(0).UserShips) moved |= "477220300".equals(s.MMSI);
        assertTrue(moved);
    }

    @Test
    public void anEmptyNameIsRefused() {
        ((EditText) modify.findViewById(R.id.et_customShipName)).setText(" ");
        // A single space counts as no name. The toast comes at once, and no EditShip request
        // reaches the server.
        modify.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入自定义船名", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount("EditShip"));
    }

    /** The connection is lost when the user taps 完成: the editor says the change failed and stays open. */
    @Test
    public void aLostConnectionIsReported() {
        ((EditText) modify.findViewById(R.id.et_customShipName)).setText("华海六号");
        // The port is read before stopping, so the proxy can then point at a port where nothing
        // listens and the request fails to connect.
        int port = server.port();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1"); // nothing listens there any more
        System.setProperty("http.proxyPort", String.valueOf(port));
        modify.findViewById(R.id.btn_submit).performClick();
        waitUntil("the failure", () -> "修改关注失败".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog shown last must no longer be showing, and the editor must stay open for
        // another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(modify.isFinishing());
    }
}
