/*
 * Drives MeActivity through Robolectric against the `server` from AppTest: changing the phone
 * number and logging in with it, logging out in the app and on the server, fetching and submitting
 * the feedback page over https, and where each row leads when logged out. Each test builds the
 * screen with me(), then launches the Intent a click started through nextStarted and launch.
 * loadedUrl and started only read what a WebView loaded or which class was started. Tests that
 * need an account call login() first, because logged out the account rows go to LoginActivity
 * instead.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;
import com.quavavel.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MeActivityTest extends AppTest {

    /**
     * setup() runs the activity through its start-up, so its layout and click handlers exist
     * before a test clicks.
     */
    private static MeActivity me() {
        return Robolectric.buildActivity(MeActivity.class, new Intent()).setup().get();
    }

    /**
     * Only the class of the next started Intent, for checks that do not need the target screen
     * running.
     */
    private static String started(Activity from) {
        return nextStarted(from).getComponent().getClassName();
    }

    /**
     * Read from Robolectric's shadow, which records the URL passed to the WebView without
     * rendering the page.
     */
    private static String loadedUrl(Activity a, int webViewId) {
        return Shadows.shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void changePhoneThenLogInWithTheNewNumber() {
        login();
        MeActivity me = me();
        me.findViewById(R.id.tv_changePhone).performClick();
        Activity change = launch(nextStarted(me));
        String phone = "13700000002";
        ((EditText) change.findViewById(R.id.etPhone)).setText(phone);
        change.findViewById(R.id.btnSend).performClick();
        // Sending is asynchronous, and the code is read from the server only after the sent toast,
        // when the server holds a code for the new number.
        waitUntil("code sent", () -> "已经成功发出验证码，请注意查收短信。".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) change.findViewById(R.id.etCode)).setText(server.lastSmsCode(phone));
        change.findViewById(R.id.btnOK).performClick();
        waitUntil("phone changed", () -> "修改手机号成功".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the flag makes the second login start logged out, so it passes only if the
        // server now accepts the new number with the unchanged seed password.
        UserService.isLogin = false;
        login(phone, SEED_PASSWORD);
    }

    @Test
    public void logoutClearsTheSessionHereAndOnTheServer() {
        login();
        // Captured before logout blanks it, because the server check at the end needs the old
        // value.
        String sid = UserService.getInstance().sid;
        MeActivity me = me();
        assertTrue(visibleTexts(me).contains(SEED_USER));
        me.findViewById(R.id.tv_exitAccount).performClick();
        // Logout asks for confirmation, and only the positive button goes on with it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("logged out", () -> !UserService.isLogin);

        // The default "x" tells a stored empty sid apart from a missing key: the key must be
        // present and empty.
        assertEquals("", me.getSharedPreferences("userSetting", Context.MODE_PRIVATE).getString("sid", "x"));
        assertEquals("", UserService.getInstance().sid);
        assertTrue(me.isFinishing());
        // MeActivity finishes and starts itself again, and the new instance must offer the login
        // entry and no user name.
        MeActivity fresh = launch(nextStarted(me));
        assertTrue(visibleTexts(fresh).contains("登录/注册"));
        assertFalse(visibleTexts(fresh).contains(SEED_USER));
        // The old sid is checked on the server afterwards, and its reply must carry status 100.
        assertTrue(NetUtils.doGet("http://open3.chartsite.example/auth/CheckSession?sid=" + sid).contains("\"status\":100"));
    }

    /** 意见反馈's page comes over https through the stand-in, and the stand-in keeps what its form submits. */
    @Test
    public void feedbackPageIsServedAndItsFormKept() throws Exception {
        MeActivity me = me();
        me.findViewById(R.id.tv_suggest).performClick();
        // The Robolectric WebView neither renders nor submits pages, so the URL it was given is
        // fetched here directly.
        URL url = new URL(loadedUrl(launch(nextStarted(me)), R.id.wv_suggest));
        String page = fetch(url, null);
        assertTrue(page.contains("<textarea name=\"content\""));
        // The form's action comes from the served HTML and is resolved against the page URL, so a
        // relative action also works.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        // The body matches the form's fields: from, plus the content URL-encoded as UTF-8.
        assertTrue(fetch(new URL(url, action.group(1)), "from=Android_app_1.0&content=" + URLEncoder.encode("轨迹显示很好", "UTF-8"))
                .contains("感谢您的反馈"));
        // The first feedback entry kept by the server must hold the decoded content.
        assertEquals("轨迹显示很好", server.feedback().get(0).get("content"));
    }

    // GET, or POST of a form body, over https through the proxy the stand-in sets.
    private static String fetch(URL url, String form) throws Exception {
        // The cast to HttpsURLConnection fails for any URL that is not https.
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        if (form != null) {
            // setDoOutput turns the request into a POST, while a null form leaves it a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void entriesOpenTheirScreens() {
        MeActivity me = me();
        me.findViewById(R.id.tv_about).performClick();
        Activity about = launch(nextStarted(me));
        // About shows a bundled asset page, so its URL is a file URL and not a server address.
        assertEquals("file:///android_asset/about.html", loadedUrl(about, R.id.webView));
        assertTrue(visibleTexts(about).contains("版本信息"));

        me.findViewById(R.id.tv_suggest).performClick();
        Activity suggest = launch(nextStarted(me));
        assertEquals("https://open3.feedback.example/H5/suggest?from=Android_app_1.0", loadedUrl(suggest, R.id.wv_suggest));
        assertTrue(visibleTexts(suggest).contains("意见反馈"));

        // Logged out: account entries lead to the login screen, logout does nothing.
        me.findViewById(R.id.tv_changePhone).performClick();
        assertEquals(LoginActivity.class.getName(), started(me));
        me.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(me));
        me.findViewById(R.id.tv_exitAccount).performClick();
        // No dialog means the logout row did nothing. Logged in, it would show the confirmation
        // used in the logout test.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(me.isFinishing());
    }
}
