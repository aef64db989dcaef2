package com.quavavel.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.storage.Cache;
import com.quavavel.stub.StubServer;
import com.quavavel.view.LoginActivity;
import com.quavavel.view.MapActivity;
import com.quavavel.view.RequestData;
import com.quavavel.view.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Base of the Robolectric tests: the stand-in server runs for each test; the app talks to it through the JVM proxy. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the App starts after the server, as on a device with its servers up
public abstract class AppTest {
    public static final String SEED_USER = "13800000000";
    public static final String SEED_PASSWORD = "123456";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The app keeps its session and caches in statics, which outlive one test in this JVM.
        setStatic(UserService.class, "instance", null);
        UserService.isLogin = false;
        setStatic(RequestData.class, "ourInstance", null);
        setStatic(MapActivity.class, "mapContext", null);
        Cache.allShip = new HashMap<>();
        Cache.allShipIdList = new ArrayList<>();
        Cache.customList = new ArrayList<>();
        Cache.selectShipId = "-1";
        setStatic(Cache.class, "dplusShips", new ArrayList<>());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Logs in through the real login screen (seed account unless told otherwise) and waits for the session. */
    public static void login(String user, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil("login", () -> UserService.isLogin);
    }

    public static void login() {
        login(SEED_USER, SEED_PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and lets worker threads reach the server until cond holds (fails after 20 s). */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the activity an Intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next activity a screen starts and returns its Intent. */
    public static Intent nextStarted(Activity from) {
        final Intent[] next = new Intent[1];
        waitUntil("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The texts a user sees on the screen. */
    public static List<String> visibleTexts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
