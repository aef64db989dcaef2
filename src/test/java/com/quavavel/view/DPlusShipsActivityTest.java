/*
 * Robolectric tests of the D+ screens. A logged-in map shows btn_dplus, which starts
 * DPlusShipsActivity. A row there starts DPlusInfosActivity with the ship id under SHIPID, and its
 * send button starts DPlusSendMsgActivity. Rows are inflated straight from adapters with getView,
 * and the mail drawable on the first ship row tells unread from read. The conversation is paused
 * while the composer runs and resumed afterwards, which is when a sent message must appear.
 */
package com.quavavel.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** D+ terminals: the user's D+ ships, their messages, calling the position and sending a message. */
public class DPlusShipsActivityTest extends AppTest {

    /** The D+ list as the map's D+ button opens it, once its rows came. */
    private static ActivityController<DPlusShipsActivity> openShips() {
        login();
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        View dplus = map.findViewById(R.id.btn_dplus);
        assertEquals(View.VISIBLE, dplus.getVisibility());
        dplus.performClick();
        // buildActivity with the started intent plus setup() drives the activity through create,
        // start and resume. The controller is returned so tests can pause and resume the list
        // later.
        ActivityController<DPlusShipsActivity> c = Robolectric.buildActivity(DPlusShipsActivity.class, nextStarted(map)).setup();
        waitUntil("D+ ships", () -> ((ListView) c.get().findViewById(R.id.lv_ships)).getAdapter() != null);
        return c;
    }

    private static View row(ListView lv, int i) {
        // getView with a null convertView inflates a fresh row from the adapter, so a row can be
        // read whether or not the ListView has laid it out.
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * True when the left drawable of the first row's name shares its constant state with the given
     * drawable id. A row with no left drawable counts as false.
     */
    private static boolean marked(DPlusShipsActivity ships, int mail) {
        TextView name = row(ships.findViewById(R.id.lv_ships), 0).findViewById(R.id.tv_shipName);
        Drawable d = name.getCompoundDrawables()[0];
        return d != null && d.getConstantState() == ships.getResources().getDrawable(mail).getConstantState();
    }

    /** The conversation, as "> text" for outgoing and "< text" for incoming bubbles. */
    private static List<String> bubbles(DPlusInfosActivity infos) {
        ListView lv = infos.findViewById(R.id.lvMsg);
        List<String> out = new ArrayList<>();
        // The adapter check is in the loop condition, so a list without an adapter gives an empty
        // result instead of throwing. This lets the waits call bubbles() before any messages have
        // loaded.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View r = row(lv, i);
            TextView to = r.findViewById(R.id.tvToMsg), from = r.findViewById(R.id.tvFromMsg);
            // A row whose tvToMsg is visible is read as outgoing; any other row is read from
            // tvFromMsg as incoming.
            out.add(to.getVisibility() == View.VISIBLE ? "> " + to.getText() : "< " + from.getText());
        }
        return out;
    }

    private static ActivityController<DPlusInfosActivity> openConversation() {
        DPlusShipsActivity ships = openShips().get();
        row(ships.findViewById(R.id.lv_ships), 0).performClick();
        ActivityController<DPlusInfosActivity> c = Robolectric.buildActivity(DPlusInfosActivity.class, nextStarted(ships)).setup();
        // Three bubbles is the starting size the later tests count from: calling the position
        // brings it to 5, and one sent message brings it to 4.
        waitUntil("messages", () -> bubbles(c.get()).size() == 3);
        return c;
    }

    @Test
    public void theListMarksNewMessagesAndARowOpensTheConversation() {
        ActivityController<DPlusShipsActivity> c = openShips();
        DPlusShipsActivity ships = c.get();
        assertEquals("浙岱渔05188", ((TextView) row(ships.findViewById(R.id.lv_ships), 0).findViewById(R.id.tv_shipName)).getText().toString());
        waitUntil("new-message mark", () -> marked(ships, R.drawable.ic_mail_unread));

        row(ships.findViewById(R.id.lv_ships), 0).performClick();
        Intent open = nextStarted(ships);
        // The ship id travels under SHIPID, the same extra messagesMustBeOneToSeventyCharacters
        // puts in by hand.
        assertEquals("100012", open.getStringExtra("SHIPID"));
        DPlusInfosActivity infos = launch(open);
        waitUntil("messages", () -> bubbles(infos).size() == 3);
        assertEquals(List.of("< 已到达渔场，开始作业", "> 收到，注意安全", "< 明早返港，预计卸货20吨"), bubbles(infos));
        assertTrue(visibleTexts(infos).contains("浙岱渔05188"));

        // Back on the list, the message read: the mark goes.
        c.pause().resume();
        waitUntil("read mark", () -> marked(ships, R.drawable.ic_mail_read));
    }

    @Test
    public void callingThePositionRefreshesTheMessages() {
        DPlusInfosActivity infos = openConversation().get();
        infos.findViewById(R.id.btnCallPos).performClick();
        waitUntil("call", () -> "呼叫成功，请稍候".equals(ShadowToast.getTextOfLatestToast()));
        // The call adds two bubbles, the outgoing 呼叫船位 and a reply beginning 船位：, taking the count
        // from 3 to 5.
        waitUntil("refreshed messages", () -> bubbles(infos).size() == 5);
        assertEquals("> 呼叫船位", bubbles(infos).get(3));
        assertTrue(bubbles(infos).get(4).startsWith("< 船位："));
    }

    @Test
    public void aSentMessageAppearsInTheConversation() {
        ActivityController<DPlusInfosActivity> c = openConversation();
        c.get().findViewById(R.id.btnSendMsg).performClick();
        Intent compose = nextStarted(c.get());
        // The conversation stays paused while the composer is in front, so the resume below is
        // what must bring the sent message into its list.
        c.pause();
        DPlusSendMsgActivity send = launch(compose);
        ((EditText) send.findViewById(R.id.etMsg)).setText("今晚22点返港 & 加油");
        send.findViewById(R.id.btnSend).performClick();
        waitUntil("sent", () -> "发送消息成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isFinishing());

        c.resume();
        waitUntil("the message", () -> bubbles(c.get()).size() == 4);
        assertEquals("> 今晚22点返港 & 加油", bubbles(c.get()).get(3));
    }

    @Test
    public void messagesMustBeOneToSeventyCharacters() {
        DPlusSendMsgActivity send = launch(new Intent(RuntimeEnvironment.getApplication(), DPlusSendMsgActivity.class)
                .putExtra("SHIPID", "100012"));
        EditText et = send.findViewById(R.id.etMsg);
        // Blank text made only of spaces is refused as empty, and 71 characters as too long. The
        // request count of 0 below shows that neither refusal reached /dplus/sendmsg.
        et.setText("   ");
        send.findViewById(R.id.btnSend).performClick();
        assertEquals("信息不能为空！", ShadowToast.getTextOfLatestToast());
        et.setText("船".repeat(71));
        send.findViewById(R.id.btnSend).performClick();
        assertEquals("发送文字不能超过70字符！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount("/dplus/sendmsg"));

        // login() comes only after the refusals, so the length checks are shown to run even
        // without a session. Exactly 70 characters is then accepted.
        login();
        et.setText("船".repeat(70));
        send.findViewById(R.id.btnSend).performClick();
        waitUntil("sent", () -> "发送消息成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aUserWithoutDPlusShipsHasNoButtonAndAnEmptyList() {
        // This is another account without D+ ships: the map hides btn_dplus, and the list, opened
        // directly, shows fl_noship.
        login("13900000000", "654321");
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        assertEquals(View.GONE, map.findViewById(R.id.btn_dplus).getVisibility());
        DPlusShipsActivity ships = launch(new Intent(map, DPlusShipsActivity.class));
        waitUntil("the empty list", () -> ships.findViewById(R.id.fl_noship).getVisibility() == View.VISIBLE);
    }
}
