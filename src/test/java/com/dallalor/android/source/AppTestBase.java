package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stationbackend.StationBackend;

/** The app as the manifest starts it, against the station backend stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StationBackend backend;
    Application app;
    SharedPreferences prefs;

    @Before
    public void pointAtBackend() throws IOException {
        if (backend == null) {
            backend = new StationBackend(new File("stubs/backend/www"));
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        prefs.edit().putString("config_url", backend.url("/config.json")).commit();
    }

    @After
    public void resetBackend() {
        backend.reset();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts the launcher with the given intent and waits for the activity it starts. */
    static Intent launchSplash(Intent intent) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        waitFor(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The launcher, then the MainActivity it starts, with its weather downloaded. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchSplash(null)).setup().get();
        waitFor(() -> {
            View progress = main.findViewById(R.id.main_layout).findViewWithTag("weather_tile_progress");
            return progress == null || progress.getVisibility() == View.GONE;
        });
        return main;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
