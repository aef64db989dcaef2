/*
 * Checks three behaviours: NetUtils returns empty values on failure and the login screen shows its
 * network toast, MMSI lookups agree with the bundled country table, and TimeUtils parses voyage
 * times.
 */
package com.quavavel.utils;

import android.content.Context;
import android.widget.EditText;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;
import com.quavavel.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** Rules the jobs rest on: NetUtils' failure value, the MMSI-country table, voyage time parsing. */
public class UtilsRulesTest extends AppTest {

    @Test
    public void netFailureGivesEmptyTextAndTheCallersNetworkBranch() throws Exception {
        String missing = "http://open3.vesselmap.example/no/such/path";
        // A failed request gives an empty string from the text helpers and null from the byte
        // helper.
        assertEquals("", NetUtils.doGet(missing));
        assertEquals("", NetUtils.doGet(missing, Collections.singletonMap("a", "b")));
        assertEquals("", NetUtils.doPost(missing, Collections.singletonMap("a", "b")));
        assertNull(NetUtils.doGetBytes(missing));

        int closed;
        // Binding port 0 picks a free port, and closing it leaves that port with nothing
        // listening.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Pointing the JVM proxy at the closed port makes every request from the app fail to
        // connect.
        System.setProperty("http.proxyPort", "" + closed);
        System.setProperty("https.proxyPort", "" + closed);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(SEED_USER);
        ((EditText) login.findViewById(R.id.etPassword)).setText(SEED_PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // waitUntil keeps running the main looper until the login screen's failure toast appears.
        waitUntil("network error toast", () -> "网络不可用，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mmsiCountryTableGivesEveryRowsCodeAndFlagAndUnknownGivesEmpty() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The table must be loaded before any lookup.
        MmsiCountryUtil.init(app);
        assertEquals("中国", MmsiCountryUtil.getCountryName("412608150"));
        assertEquals("", MmsiCountryUtil.getFlag("999000000"));
        // A two-digit input matches no row and gives an empty name.
        assertEquals("", MmsiCountryUtil.getCountryName("41"));
        for (List<String> row : CsvUtils.readCSVFile(app, R.raw.mmsi_country)) {
            // Padding a row's code with six zeros forms a nine-digit MMSI whose leading digits are
            // that code, so every row must map back to its own flag.
            assertEquals(row.get(1), MmsiCountryUtil.getFlag(row.get(0) + "000000"));
            String flag = row.get(1).toLowerCase();// CustomShipListActivity's lookup
            // Every other flag, lowercased, must name a drawable resource, because getIdentifier
            // returns 0 when no such resource exists.
            if (!"twn".equals(flag)) {
                assertNotEquals(flag, 0, app.getResources().getIdentifier(flag, "drawable", app.getPackageName()));
            }
        }
    }

    @Test
    public void voyageTimesParseAsLocalSeconds() throws Exception {
        Calendar c = Calendar.getInstance();
        // clear() zeroes all fields, including milliseconds, so the expected value is an exact
        // second in the default local time zone.
        c.clear();
        c.set(2024, Calendar.MAY, 1, 8, 30, 15);
        assertEquals(c.getTimeInMillis(), TimeUtils.getTime("2024-05-01 08:30:15"));
        assertEquals("2024", TimeUtils.getYear("2024-05-01 08:30:15"));
        // An empty input gives an empty year rather than throwing.
        assertEquals("", TimeUtils.getYear(""));
        // Parsing an empty time string must throw ParseException.
        try {
            TimeUtils.getTime("");// the card fragment catches this and requests nothing
            fail();
        } catch (ParseException expected) {
        }
    }
}
