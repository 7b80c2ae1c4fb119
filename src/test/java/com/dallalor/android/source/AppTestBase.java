package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Background tasks a test left running finish within it, so a weather download's result isn't lost between tests
     * with its "downloading" flag still set, which would turn away every later download.
     */
    @After
    public void finishTasksAndResetBackend() throws InterruptedException {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(20, TimeUnit.SECONDS);
        idle();
        backend.reset();
    }

    /** The device's last known location. */
    void setLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts the launcher with the given intent and waits for the activity it starts. */
    static Intent launchSplash(Intent intent) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        waitFor(() -> splash.isFinishing());
        return nextStarted(splash);
    }

    /** The launcher, then the MainActivity it starts, with its weather downloaded. */
    static MainActivity startMain() {
        return waitForWeather(Robolectric.buildActivity(MainActivity.class, launchSplash(null)).setup().get());
    }

    /** Waits until the weather tile shows the weather. */
    static MainActivity waitForWeather(MainActivity main) {
        waitFor(() -> {
            View progress = main.findViewById(R.id.main_layout).findViewWithTag("weather_tile_progress");
            return progress == null || progress.getVisibility() == View.GONE;
        });
        return main;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The stand-in backend's config, to change and serve again. */
    static JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/www/config.json").toPath()), StandardCharsets.UTF_8));
    }

    static void serveConfig(JSONObject config) {
        backend.serve("/config.json", config.toString());
    }

    /** A GHD station of the config's ghd_stations, its branding, section and address made from its id. */
    static JSONObject station(String id, double lat, double lng) throws Exception {
        return new JSONObject().put("_id", id).put("branding", id + " brand").put("sectionId", id + "-section")
                .put("redirectUri", "/" + id).put("lat", String.valueOf(lat)).put("lng", String.valueOf(lng));
    }

    /** A push with the given data, title and body, opened by the user: the intent the app starts. */
    Intent openPush(JSONObject data, String title, String body) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload.additionalData = data;
        result.notification.payload.title = title;
        result.notification.payload.body = body;
        OneSignal.open(result);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The push service's tags, as getTags hands them to the app once the earlier answers are in. */
    static JSONObject tags() throws Exception {
        CompletableFuture<JSONObject> tags = new CompletableFuture<>();
        OneSignal.getTags(tags::complete);
        return tags.get(5, TimeUnit.SECONDS);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The title of an androidx AlertDialog. */
    static CharSequence title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText();
    }

    /** Every view of the type under view, in layout order. */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts of the TextViews under view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
