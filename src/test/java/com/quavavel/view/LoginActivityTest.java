/*
 * Drives the login, registration and password-reset screens under Robolectric. Each test types
 * into fields, clicks buttons, then checks toasts, whether the activity is finishing, stored
 * preferences, and request counts from the shared server helper. Screens are chained by taking the
 * next started intent from one activity and launching it, so each test walks the same path a user
 * would. Results between screens are fed back by hand through receiveResult. Static state such as
 * UserService.isLogin and the latest toast is read after each step, so the order of steps matters.
 */
package com.quavavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;
import com.quavavel.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

    /**
     * Builds LoginActivity and runs it through setup (create, start, resume) so its views exist
     * and can be found by id. Each call gives a fresh instance.
     */
    private static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    /**
     * Casts the found view to EditText. An id naming another kind of view throws
     * ClassCastException, and an id absent from the layout gives a NullPointerException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not satisfy
     * it. Calling equals on the expected text keeps a null latest toast from throwing.
     */
    private static void waitToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresTheSessionAndFinishes() {
        LoginActivity login = loginScreen();
        type(login, R.id.etUserName, SEED_USER);
        type(login, R.id.etPassword, SEED_PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives after the click returns, so the test waits on the
        // UserService.isLogin flag before it reads the toast or the finishing state.
        waitUntil("login", () -> UserService.isLogin);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The session lives in the private userSetting preferences. The stored sid must equal the
        // in-memory one and also be non-empty, so an empty sid on both sides still fails.
        SharedPreferences sp = login.getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        assertEquals(UserService.getInstance().sid, sp.getString("sid", ""));
        assertFalse(sp.getString("sid", "").isEmpty());
        assertEquals(SEED_USER, sp.getString("userName", ""));
        assertEquals(SEED_PASSWORD, sp.getString("password", ""));
        // TrackTime and the OBC right are taken from this account's login reply; 30 is the number
        // of track days this account has.
        assertEquals(30, UserService.getInstance().TrackTime);
        assertTrue(UserService.getInstance().hasOBCPower());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        LoginActivity login = loginScreen();
        // With an empty user name the check stops before the password field is looked at.
        type(login, R.id.etUserName, "");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etUserName, SEED_USER);
        type(login, R.id.etPassword, "");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        // Neither empty-field refusal may reach the server, so the auth/login request count is
        // still zero here.
        assertEquals(0, server.requestCount("auth/login"));

        // A non-empty wrong password does go to the server. The refusal comes back later as a
        // toast, so waitToast is used instead of reading the toast at once.
        type(login, R.id.etPassword, "wrong1");
        login.findViewById(R.id.btnLogin).performClick();
        waitToast("账号或密码错误");
        assertFalse(UserService.isLogin);
        // The screen stays open so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void sessionTakenByAnotherDeviceAsksToLogInAgain() {
        // Logs in through the helper first, so the map below starts with a session that the second
        // login can take over.
        login();
        // The same account logs in on another device.
        assertTrue(NetUtils.doGet("http://open3.chartsite.example/auth/login?user=" + SEED_USER
                + "&pwd=" + SEED_PASSWORD + "&src=1&did=other-device").contains("\"status\":0"));
        // The map is started on the old sid, which the other device's login has replaced. The map
        // answers with an AlertDialog whose message mentions the other-device login.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup().get();
        waitUntil("login dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("其他设备登录"));
        // Confirming the dialog clears the login flag and makes the map start LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(map).getComponent().getClassName());
        assertFalse(UserService.isLogin);
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = loginScreen();
        // The corner text on the login screen opens the SMS step of registration.
        login.findViewById(R.id.tv_corner).performClick();
        Activity sms = launch(nextStarted(login));
        String phone = "13700000001";
        type(sms, R.id.etPhone, phone);
        // The agreement box must be ticked or send is refused; the next test checks that refusal.
        sms.findViewById(R.id.cbAgree).performClick();
        sms.findViewById(R.id.btnSend).performClick();
        Activity reg = launch(nextStarted(sms));
        // The registration screen shows the phone number it was started with.
        assertTrue(visibleTexts(reg).contains("短信验证码已发送至 " + phone));

        // The intent that started RegisterTypeActivity is kept, so its result can be handed back
        // against the same intent through receiveResult.
        reg.findViewById(R.id.tv_type).performClick();
        Intent typeIntent = nextStarted(reg);
        Activity types = launch(typeIntent);
        ListView list = types.findViewById(R.id.lv_reg_type);
        // Rows 0 and 3 are ticked. The registration screen joins the picked names with a comma in
        // row order, giving the two names asserted below.
        list.getChildAt(0).performClick();
        list.getChildAt(3).performClick();
        types.findViewById(R.id.tv_corner).performClick();
        Shadows.shadowOf(reg).receiveResult(typeIntent, Shadows.shadowOf(types).getResultCode(),
                Shadows.shadowOf(types).getResultIntent());
        assertEquals("船东,货代", ((TextView) reg.findViewById(R.id.tv_type)).getText().toString());

        // The code is the server helper's record of the last SMS sent to this phone, so it exists
        // only because btnSend was clicked above.
        type(reg, R.id.et_key, server.lastSmsCode(phone));
        type(reg, R.id.et_password, "abc123");
        type(reg, R.id.et_password1, "abc123");
        reg.findViewById(R.id.btn_register).performClick();
        waitUntil("registered", reg::isFinishing);
        assertEquals("已经注册成功", ShadowToast.getTextOfLatestToast());

        // Logging in with the new number and password shows the account now exists on the server.
        login(phone, "abc123");
    }

    /** What RegisterTypeActivity hands back for these rows. */
    private static void pickTypes(Activity reg, boolean... rows) {
        reg.findViewById(R.id.tv_type).performClick();
        boolean[] types = new boolean[8];
        System.arraycopy(rows, 0, types, 0, rows.length);
        Shadows.shadowOf(reg).receiveResult(nextStarted(reg), 1, new Intent().putExtra("type", types));
    }

    @Test
    public void registerRefusesAKnownNumberAndAWrongCode() {
        // The SMS screen is launched directly, without the login screen, so its own checks can be
        // tested alone.
        Activity sms = launch(new Intent(RuntimeEnvironment.getApplication(), RegisterSmsActivity.class));
        type(sms, R.id.etPhone, SEED_USER);
        sms.findViewById(R.id.btnSend).performClick();
        // Without the agreement ticked, send is refused locally, so the toast can be read at once.
        assertEquals("请勾选《隐私政策》和《服务条款》", ShadowToast.getTextOfLatestToast());
        sms.findViewById(R.id.cbAgree).performClick();
        sms.findViewById(R.id.btnSend).performClick();
        // The known number is refused by the server, and the screen stays open.
        waitToast("该手机号已注册");
        assertFalse(sms.isFinishing());

        Activity reg = launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("phoneNum", "13700000003"));
        // Four picked types exceed the limit of three and are refused with a toast.
        pickTypes(reg, true, true, true, true);
        assertEquals("类型不能超过3个,请重选！", ShadowToast.getTextOfLatestToast());
        // Only the eighth row is picked, so the field shows a single name with no comma.
        pickTypes(reg, false, false, false, false, false, false, false, true);
        assertEquals("其他", ((TextView) reg.findViewById(R.id.tv_type)).getText().toString());
        type(reg, R.id.et_key, "000000");
        type(reg, R.id.et_password, "abc123");
        // Passwords that differ are refused before any request is made, so the toast is read
        // directly.
        type(reg, R.id.et_password1, "abc124");
        reg.findViewById(R.id.btn_register).performClick();
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_password1, "abc123");
        // No SMS was requested for this number in this test, so the server rejects the key and the
        // screen stays open.
        reg.findViewById(R.id.btn_register).performClick();
        waitToast("验证码错误或失效");
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tvForgetPwd).performClick();
        Activity forget = launch(nextStarted(login));
        type(forget, R.id.etPhone, SEED_USER);
        forget.findViewById(R.id.btnSend).performClick();
        Activity reset = launch(nextStarted(forget));
        // Sending the code replaces the forget screen with the reset screen, which is why forget
        // is finishing.
        assertTrue(forget.isFinishing());

        // A password with '&' reaches the server whole, at the reset and at the login.
        type(reset, R.id.et_password, "new&pw1");
        type(reset, R.id.et_password1, "new&pw1");
        // Picks a key that differs from the last code sent: 000000, or 111111 when the real code
        // happens to be 000000. This way the first submit is always wrong.
        type(reset, R.id.et_key, "000000".equals(server.lastSmsCode(SEED_USER)) ? "111111" : "000000");
        reset.findViewById(R.id.btnSend).performClick();
        waitToast("验证码错误或失效");
        assertFalse(reset.isFinishing());

        // The second submit uses the real code, which finishes the screen with the success toast.
        type(reset, R.id.et_key, server.lastSmsCode(SEED_USER));
        reset.findViewById(R.id.btnSend).performClick();
        waitUntil("password reset", reset::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());

        // A fresh login screen comes up already filled with the account's number. The old password
        // is then refused, and only the new one with '&' logs in.
        LoginActivity again = loginScreen();
        assertEquals(SEED_USER, ((EditText) again.findViewById(R.id.etUserName)).getText().toString());
        type(again, R.id.etPassword, SEED_PASSWORD);
        again.findViewById(R.id.btnLogin).performClick();
        waitToast("账号或密码错误");
        login(SEED_USER, "new&pw1");
    }

    /** A row view reused for another type shows that type's own state, so a tap selects it. */
    @Test
    public void typeRowsShowTheirOwnStateWhenReused() {
        Activity types = launch(new Intent(RuntimeEnvironment.getApplication(), RegisterTypeActivity.class));
        ListView list = types.findViewById(R.id.lv_reg_type);
        // Tapping the first row ticks type 0.
        View row = list.getChildAt(0);
        row.performClick();
        // The list scrolled: the first row's view is handed back for the sixth type.
        View reused = list.getAdapter().getView(5, row, list);
        assertFalse(((CheckBox) reused.findViewById(R.id.checkbox)).isChecked());
        // Tapping the rebound view ticks type 5 and must leave type 0 ticked.
        reused.performClick();
        // The corner button sets the result whose boolean array is read next.
        types.findViewById(R.id.tv_corner).performClick();
        boolean[] picked = Shadows.shadowOf(types).getResultIntent().getBooleanArrayExtra("type");
        assertTrue(picked[0]);
        assertTrue(picked[5]);
    }
}
