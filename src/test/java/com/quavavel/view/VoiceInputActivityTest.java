/*
 * Tests voice search as the map's voice button starts it, using Robolectric's speech-recognizer
 * shadow. speak() grants RECORD_AUDIO, opens the voice screen from the map and presses and
 * releases the microphone button, and each test then injects either a result or an error into the
 * recognizer the screen created last. The result test follows the recognised words through the
 * search button into FindShipActivity's prompt list.
 */
package com.quavavel.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.android.R;
import com.quavavel.test.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class VoiceInputActivityTest extends AppTest {

    /** The voice screen as the map's voice button opens it, with the microphone held and released. */
    private VoiceInputActivity speak() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MapActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.findViewById(R.id.btn_voice).performClick();
        VoiceInputActivity v = launch(nextStarted(map));
        // A down and then an up at the same point, both at time 0, stand for holding the button
        // and letting it go.
        v.findViewById(R.id.voice_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.findViewById(R.id.voice_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        return v;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Is null until a recognizer has been created, so call speak() first.
        return Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void recognisedWordsAreSearched() {
        VoiceInputActivity v = speak();
        Bundle results = new Bundle();
        // The recognised text ends in a space; the search extra below carries it without that
        // space.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("华海6 ")));
        recognizer().triggerOnResults(results);
        v.findViewById(R.id.tv_search).performClick();

        Intent find = nextStarted(v);
        assertEquals("华海6", find.getStringExtra("result"));
        FindShipActivity f = launch(find);
        ListView lv = f.findViewById(R.id.lv_ship_listView);
        // The prompt list fills asynchronously; once it holds one row, that row is checked.
        waitUntil("the prompt for the words", () -> lv.getAdapter().getCount() == 1);
        assertEquals("HUA HAI 6 华海6", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvShipName)).getText().toString());
    }

    @Test
    public void theRecognitionServiceErrorAsksForARetry() {
        VoiceInputActivity v = speak();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);  // what the stand-in service answers
        // The expected text starts with two spaces.
        assertEquals("  请重试", ((TextView) v.findViewById(R.id.tv_search_result)).getText().toString());
    }
}
