package com.quavavel.example;

import android.app.Activity;
import android.content.Intent;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;
import com.quavavel.view.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Starts the app from its launcher under Robolectric against the stand-in server and prints each screen it reaches. */
public class StartExample extends AppTest {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.quavavel.android", StartActivity.class.getName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        show(start);

        // First launch: the agreement screen, accepted with its enter button.
        Intent agreement = Shadows.shadowOf(start).getNextStartedActivity();
        Activity agree = launch(agreement);
        show(agree);
        agree.findViewById(R.id.btnEnter).performClick();
        Shadows.shadowOf(start).receiveResult(agreement, Shadows.shadowOf(agree).getResultCode(), null);

        // The splash then opens the main screen.
        show(launch(nextStarted(start)));
    }

    private static void show(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        for (String text : visibleTexts(a)) System.out.println("   " + text);
    }
}
