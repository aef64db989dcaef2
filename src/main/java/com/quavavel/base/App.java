/*
 * Records each activity when it is created and drops it when it is destroyed, using lifecycle
 * callbacks registered in onCreate. It also publishes the application object in a static field
 * once onCreate has run. hasActivity searches the recorded activities from newest to oldest.
 * ProviderManager.init runs only after the callbacks are registered, so activities created from
 * then on are recorded.
 */
package com.quavavel.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quavavel.provider.ProviderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's application. Keeps the activities that are created and not yet destroyed, so
 * hasActivity can hand back a live screen.
 */
public class App extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null before the application is created.
     */
    private static App instance;
    /**
     * Kept in creation order, so the tail holds the newest activity.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
        ProviderManager.init();
    }

    /**
     * The most recently created live activity of exactly this class, or null.
     */
    public Activity hasActivity(Class<?> cls) {
        // Scans from the end so the newest match wins. The class test is exact, so an instance of
        // a subclass of cls does not match.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass() == cls) {
                return activities.get(i);
            }
        }
        return null;
    }
}
