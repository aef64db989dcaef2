/*
 * Follows the speed chart from the map to its WebView page. The test logs in, selects ship 100001
 * through MapManager and clicks the speed button, then checks that the "data" extra is a JSON
 * array of more than ten points, each with time and sog. It then opens the chart screen, checks
 * the bundled chart page is loaded and calls the page's ready callback on the "injs" JavaScript
 * interface by reflection. After that the screen must load javascript:setData with the same JSON
 * it was given.
 */
package com.quavavel.view;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quavavel.android.R;
import com.quavavel.storage.Cache;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import static org.junit.Assert.*;

public class VoyageSpeedActivityTest extends AppTest {

    @Test
    public void theSpeedChartGetsTheTracksSpeeds() throws Exception {
        login();
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        MapManager.showOneShip("100001");
        // Selection is asynchronous; the speed button needs a selected ship.
        waitUntil("ship selected", () -> "100001".equals(Cache.selectShipId));
        map.findViewById(R.id.btn_speed).performClick();
        Intent open = nextStarted(map);
        JSONArray speeds = JSON.parseArray(open.getStringExtra("data"));
        assertTrue(speeds.size() > 10);
        assertTrue(speeds.getJSONObject(0).containsKey("time") && speeds.getJSONObject(0).containsKey("sog"));

        VoyageSpeedActivity chart = launch(open);
        WebView web = chart.findViewById(R.id.wv_voyage_speed);
        assertEquals("file:///android_asset/charts/charts.html", Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(visibleTexts(chart).contains("航速分析"));
        // The page asks for its data once loaded.
        Object injs = Shadows.shadowOf(web).getJavascriptInterface("injs");
        Method ready = injs.getClass().getMethod("runOnAndroidJavaScript");
        // getMethod finds public methods, but calling one still fails when the interface object's
        // class is not public unless access is enabled.
        ready.setAccessible(true);
        ready.invoke(injs);
        // Runs what the callback left on the main looper before the last URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:setData(" + open.getStringExtra("data") + ")", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
