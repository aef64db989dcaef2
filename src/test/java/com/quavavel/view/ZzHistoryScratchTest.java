package com.quavavel.view;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;

import com.quavavel.android.R;
import com.quavavel.model.HistoryVoyage;
import com.quavavel.test.AppTest;
import com.quavavel.utils.RequestUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.*;

public class ZzHistoryScratchTest extends AppTest {
    @Test
    public void voyages() {
        login();
        ArrayList<HistoryVoyage.DataBean> list = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < 2; i++) {
            HistoryVoyage.DataBean d = new HistoryVoyage.DataBean();
            d.Port = "上海"; d.PortEn = "SHANGHAI"; d.PortCountry = "中国";
            d.DepartPort = "青岛"; d.DepartPortEn = "QINGDAO"; d.DepartPortCountry = "中国";
            d.StartTime = f.format(new Date(System.currentTimeMillis() - (i + 1) * 86400000L * 2));
            d.ATA = i == 0 ? "" : f.format(new Date(System.currentTimeMillis() - 86400000L * 2));
            d.ATB = ""; d.ATD = d.ATA;
            list.add(d);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HistoryVoyageActivity.class);
        i.putExtra("shipId", "100001");
        i.putParcelableArrayListExtra("list", list);
        HistoryVoyageActivity a = launch(i);
        waitUntil("cards", () -> { RecyclerView r = a.findViewById(R.id.rcv); return r != null && r.getChildCount() == 2; });
        System.out.println("CARD " + visibleTexts(a));
        a.findViewById(R.id.tv_corner).performClick();
        waitUntil("text", () -> { ListView l = a.findViewById(R.id.lv_history_text); return l != null && l.getChildCount() == 2; });
        System.out.println("TEXT " + visibleTexts(a));
        a.findViewById(R.id.tv_corner).performClick();
        waitUntil("cards2", () -> { RecyclerView r = a.findViewById(R.id.rcv); return r != null && r.getChildCount() == 2; });
        ((RecyclerView) a.findViewById(R.id.rcv)).getChildAt(0).findViewById(R.id.cd).performClick();
        waitUntil("finish", a::isFinishing);
        assertEquals(10, Shadows.shadowOf(a).getResultCode());
        System.out.println("RESULT " + Shadows.shadowOf(a).getResultIntent().getExtras());
    }

    @Test
    public void photos() {
        login();
        PhotoActivity p = launch(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class));
        waitUntil("none", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) p.findViewById(R.id.gv_photo)).getCount());
        String img = java.util.Base64.getEncoder().encodeToString(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        try { RequestUtils.subPhoto("0", "0", "1", "1", "t", "2024", "1", "r", "412608150", "", "HUA HAI 6", img); } catch (Exception e) {}
        try { Thread.sleep(1500); } catch (InterruptedException e) {}
        PhotoActivity p2 = launch(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class));
        GridView g = p2.findViewById(R.id.gv_photo);
        waitUntil("pics", () -> g.getCount() == 1 && g.getChildCount() == 1);
        g.performItemClick(g.getChildAt(0), 0, 0);
        Intent next = Shadows.shadowOf(p2).getNextStartedActivity();
        System.out.println("PHOTO " + next.getComponent() + " " + next.getStringExtra("picUrl") + " " + visibleTexts(p2));
        ShowPhotoActivity s = launch(next);
        System.out.println("SHOW " + visibleTexts(s));
    }
}
