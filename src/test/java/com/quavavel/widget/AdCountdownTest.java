/*
 * Checks the timing of StartActivity's splash countdown under Robolectric's paused main looper,
 * where time moves only when the test moves it. splash() accepts the agreement, launches
 * StartActivity and runs the due tasks until the countdown shows the wanted text. Then each test
 * moves the clock to exact millisecond bounds: the hidden one-second count with no ad, and
 * whole-second ticks with an ad. A click has to start the map only after the looper runs, and only
 * once.
 */
package com.quavavel.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quavavel.android.R;
import com.quavavel.model.AdSplashModel;
import com.quavavel.test.AppTest;
import com.quavavel.view.MapActivity;
import com.quavavel.view.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash countdown of StartActivity: whole seconds, stop() later on the UI thread, click() then stop(). */
public class AdCountdownTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the splash after the agreement was accepted and runs it, without moving the clock, until the countdown shows text. */
    private StartActivity splash(String text) {
        app.getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit().putBoolean("bFirst", false).commit();
        StartActivity start = launch(new Intent(app, StartActivity.class));
        AdCountdown adt = start.findViewById(R.id.adt);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Twenty seconds of real time bound the wait, since the text may depend on work off the
        // main thread.
        long end = System.currentTimeMillis() + 20000;
        while (!text.contentEquals(adt.getText()) && System.currentTimeMillis() < end) {
            // idle() runs only tasks that are already due, so the fake clock stays where it was
            // and the count is not shortened.
            main.idle();
            Thread.yield();
        }
        // Fails with both texts shown if the wait ran out.
        assertEquals(text, adt.getText().toString());
        return start;
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void withoutAdAHiddenOneSecondCountOpensTheMap() {
        StartActivity start = splash("1s");
        assertEquals(View.GONE, start.findViewById(R.id.adt).getVisibility());
        assertNull(shadowOf(start).getNextStartedActivity());
        // 999 ms is one short of the count; the extra 1 ms makes 1000 ms, when the map must open.
        idleFor(999);
        assertNull(shadowOf(start).getNextStartedActivity());
        idleFor(1);
        assertEquals(MapActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adCountsWholeSecondsAndAClickStopsOnceLater() {
        // Opening the map first downloads the splash ads that make the countdown visible.
        launch(new Intent(app, MapActivity.class));
        waitUntil("splash ads saved", () -> AdSplashModel.get(app) != null);
        StartActivity start = splash("3s 跳过");
        AdCountdown adt = start.findViewById(R.id.adt);
        assertEquals(View.VISIBLE, adt.getVisibility());
        idleFor(1000);
        assertEquals("2s 跳过", adt.getText().toString());

        adt.performClick();// StartActivityTest checks what click() records
        assertNull(shadowOf(start).getNextStartedActivity());
        // Zero time runs the stop the click queued, without moving the clock.
        idleFor(0);
        assertEquals(MapActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        idleFor(3000);
        // After another 3000 ms the count would have ended on its own; null shows that the map was
        // not started a second time.
        assertNull("stopped once", shadowOf(start).getNextStartedActivity());
    }
}
