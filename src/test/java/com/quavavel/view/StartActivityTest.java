/*
 * Drives the launch screen through Robolectric: the first-run agreement, the check or renewal of a
 * stored session, the app-version check and the splash ads. Each test seeds the "userSetting"
 * preferences the activity reads (bFirst, versionCode, sid, stored credentials) before building
 * StartActivity, then checks which activity it starts next, what was written back and how many
 * requests the test server counted. Results of the agreement screen are handed back to
 * StartActivity by hand through receiveResult. Splash-ad tests first start MapActivity so the ads
 * are fetched and saved, and only then launch StartActivity.
 */
package com.quavavel.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.model.AdInfoModel;
import com.quavavel.model.AdSplashModel;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartActivityTest extends AppTest {

    /**
     * setup() runs create, start and resume, so whatever StartActivity decides during those steps
     * has already happened when this returns.
     */
    private static StartActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.quavavel.android", StartActivity.class.getName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    /**
     * The same private preferences file the activity reads, taken from the Robolectric application
     * so the test writes where the app looks.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
    }

    /** Agreement accepted before, same app version (versionCode 1) as the stored session. */
    private static void notFirst() {
        settings().edit().putBoolean("bFirst", false).putInt("versionCode", 1).commit();
    }

    /**
     * The URL last passed to the WebView with that id, as recorded by its Robolectric shadow.
     */
    private static String loadedUrl(Activity a, int webViewId) {
        return Shadows.shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchAgreementOpensPagesAndAcceptGoesToMap() {
        StartActivity start = start();
        // With no bFirst stored, the launch opens the agreement screen first.
        Intent agreement = nextStarted(start);
        assertEquals(ServiceAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        Activity agree = launch(agreement);

        // Each link opens a page with one WebView that loads a bundled asset; the screen that
        // opened it stays open, so agree is reused for the next click.
        agree.findViewById(R.id.tvAgreement).performClick();
        Activity terms = launch(nextStarted(agree));
        assertEquals("file:///android_asset/agreement.htm", loadedUrl(terms, R.id.wv_suggest));
        assertTrue(visibleTexts(terms).contains("服务条款"));
        agree.findViewById(R.id.tvPrivacy).performClick();
        assertEquals("file:///android_asset/privacy.htm", loadedUrl(launch(nextStarted(agree)), R.id.wv_suggest));

        agree.findViewById(R.id.btnEnter).performClick();
        assertTrue(agree.isFinishing());
        // The agreement screen's result code is fed to StartActivity, which then opens the map and
        // stores bFirst false.
        Shadows.shadowOf(start).receiveResult(agreement, Shadows.shadowOf(agree).getResultCode(), null);
        assertEquals(MapActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // The default is true, so reading false proves the consent was written.
        assertFalse(settings().getBoolean("bFirst", true));
        // The next launch skips the agreement.
        StartActivity again = start();
        assertEquals(MapActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void exitOnAgreementFinishesTheApp() {
        StartActivity start = start();
        Intent agreement = nextStarted(start);
        Activity agree = launch(agreement);
        agree.findViewById(R.id.tvExit).performClick();
        Shadows.shadowOf(start).receiveResult(agreement, Shadows.shadowOf(agree).getResultCode(), null);
        assertTrue(start.isFinishing());
        // Reading the default true means nothing was stored, so the next launch shows the
        // agreement again.
        assertTrue(settings().getBoolean("bFirst", true));

        // The back key leaves the same way: no consent is recorded.
        StartActivity again = start();
        Intent agreementAgain = nextStarted(again);
        Activity agreeAgain = launch(agreementAgain);
        agreeAgain.onBackPressed();
        assertTrue(agreeAgain.isFinishing());
        Shadows.shadowOf(again).receiveResult(agreementAgain, Shadows.shadowOf(agreeAgain).getResultCode(), null);
        assertTrue(again.isFinishing());
        assertTrue(settings().getBoolean("bFirst", true));
    }

    @Test
    public void storedSessionIsCheckedAndRestored() {
        login();
        String sid = settings().getString("sid", "");
        // Only the in-memory flag is cleared, so the sid stored by login() is the one thing the
        // start can restore.
        UserService.isLogin = false;
        notFirst();

        StartActivity start = start();
        waitUntil("session restored", () -> UserService.isLogin);
        assertEquals(sid, UserService.getInstance().sid);
        // One checksession request shows that the stored sid was verified; auth/login stays at
        // one, the count the test's own login() left.
        assertEquals(1, server.requestCount("auth/checksession"));
        assertEquals(1, server.requestCount("auth/login"));
        assertEquals(MapActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void rejectedSessionLogsInAgainWithStoredCredentials() {
        notFirst();
        // A sid the server does not accept, with the seed account's name and password stored
        // beside it.
        settings().edit().putString("sid", "stale").putString("userName", SEED_USER)
                .putString("password", SEED_PASSWORD).commit();
        start();
        waitUntil("relogin", () -> UserService.isLogin);
        // No login() runs in this test, so this single request is the re-login StartActivity made.
        assertEquals(1, server.requestCount("auth/login"));
        assertNotEquals("stale", UserService.getInstance().sid);
        assertEquals(SEED_USER, UserService.getInstance().userName);
    }

    @Test
    public void sessionOfAnotherAppVersionIsNotReused() {
        login();
        UserService.isLogin = false;
        // versionCode 0 differs from the 1 that notFirst() treats as this app's version.
        settings().edit().putBoolean("bFirst", false).putInt("versionCode", 0).commit();
        StartActivity start = start();
        assertEquals(MapActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertFalse(UserService.isLogin);
        // The stored session is not checked at all.
        assertEquals(0, server.requestCount("auth/checksession"));
        // The default is 0, so reading 1 means the start stored the current version.
        assertEquals(1, settings().getInt("versionCode", 0));
    }

    /** A stored splash ad without its times is passed over and the splash goes on to the map. */
    @Test
    public void splashAdWithoutTimesDoesNotStopTheStart() {
        notFirst();
        // The saved ad has an id, empty image and page URLs, countDown 3 and ehour 24, and nothing
        // else.
        RuntimeEnvironment.getApplication().getSharedPreferences("adSplash", Context.MODE_PRIVATE).edit()
                .putString("data", "[{\"id\":\"ad9\",\"imgurl\":\"\",\"h5url\":\"\",\"countDown\":3,\"ehour\":24}]").commit();
        StartActivity start = start();
        assertEquals(MapActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    /** A map start fetches the splash ads; the next launch shows one. */
    private StartActivity startWithAd() {
        notFirst();
        // Starting the map triggers the splash-ad download; the wait polls until the ads are
        // saved.
        Robolectric.buildActivity(MapActivity.class, new Intent()).setup();
        waitUntil("splash ads saved", () -> AdSplashModel.get(RuntimeEnvironment.getApplication()) != null);
        StartActivity start = start();
        // The ad counts as shown once its image is set on the view.
        waitUntil("ad shown", () -> ((ImageView) start.findViewById(R.id.ad)).getDrawable() != null);
        assertTrue(visibleTexts(start).contains("3s 跳过"));
        return start;
    }

    private static void locationFix() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The fix is stamped with the current time and set as the last known GPS location.
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void splashAdCountsDownToTheMapAndLogsWhereItWasShown() {
        locationFix();
        StartActivity start = startWithAd();
        // Once the countdown ends, the map is started and the splash finishes itself.
        Intent map = nextStarted(start);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The saved show event is uploaded by the next map start.
        launch(map);
        waitUntil("ad log", () -> !server.adLogs().isEmpty());
        Map<String, String> log = server.adLogs().get(0);
        assertEquals("显示广告", log.get("eventdesc"));
        // The logged position is the one set by locationFix(), as text.
        assertEquals("31.23", log.get("lat"));
        assertEquals("121.47", log.get("lon"));
        assertEquals(AdSplashModel.get(start).get(0).id, log.get("advertid"));
    }

    @Test
    public void skippingTheAdGoesStraightToTheMap() {
        locationFix();
        StartActivity start = startWithAd();
        // The click must come after the show event is saved, so that it lands first and the skip
        // second in the stored list.
        waitUntil("show event saved", () -> start.getSharedPreferences("adInfo", Context.MODE_PRIVATE).getString("list", "").contains("显示广告"));
        start.findViewById(R.id.adt).performClick();
        // The click stops the countdown later on the UI thread, so the main looper must run before
        // the map start appears.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapActivity.class.getName(), Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        List<AdInfoModel> events = AdInfoModel.getAll(start);
        // The show event, then the skip event.
        assertEquals(2, events.size());
        assertEquals("跳转广告", events.get(1).eventdesc);
    }

    @Test
    public void clickOnSplashAdOpensItsPage() {
        StartActivity start = startWithAd();
        start.findViewById(R.id.ad).performClick();
        Intent advert = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), advert.getComponent().getClassName());
        // Clicking the ad opens its page and finishes the splash in the same step.
        assertTrue(start.isFinishing());
        String h5url = AdSplashModel.get(start).get(0).h5url;
        Activity page = launch(advert);
        assertEquals(h5url, loadedUrl(page, R.id.webView));
        assertEquals("船信通", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // The countdown no longer opens the map: leaving the page does.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Shadows.shadowOf(start).getNextStartedActivity());
        page.onBackPressed();
        // Going back from the ad page is what starts the map now.
        assertEquals(MapActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }
}
