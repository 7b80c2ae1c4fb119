package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.Places;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.outbrain.OBSDK.Outbrain;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void appStartSetsUpTheDatabasePushOutbrainPlacesAndAnalytics() throws Exception {
        // Before any launch, the data source holds no containers, while the push subscription,
        // Outbrain key and Places are already set up. The default tags send Weather and WxUpdates
        // as empty strings and the other four as true.
        assertTrue(MainAppDelegate.getDataSource().getAllContainers().isEmpty());
        assertTrue(OneSignal.isSubscribed());
        assertEquals("{\"News\":\"true\",\"General\":\"true\",\"Live\":\"true\",\"Sports\":\"true\",\"Weather\":\"\",\"WxUpdates\":\"\"}", tags().toString());
        assertEquals(app.getString(R.string.outbrain_key), Outbrain.getPartnerKey());
        assertTrue(Places.isInitialized());

        // onCreate runs again after the preferences change, so the tracker takes ga_android_id and
        // pushAlertsEnabled set to false unsubscribes.
        prefs.edit().putString("ga_android_id", "UA-PHONE").putBoolean("pushAlertsEnabled", false).commit();
        app.onCreate();
        assertEquals("UA-PHONE", MainAppDelegate.getGaTracker().getTrackingId());
        assertFalse(OneSignal.isSubscribed());
    }

    @Test
    public void launchStoresTheConfigAndStartsMainActivityWithThePushExtras() {
        // Extras on the launcher's intent are expected on MainActivity's intent unchanged.
        Intent next = launchSplash(new Intent().putExtra("sid", "123").putExtra("onesignaldata", "true"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("123", next.getStringExtra("sid"));
        assertEquals("true", next.getStringExtra("onesignaldata"));
        assertEquals("21,101,192", prefs.getString("nav_color", ""));
        assertEquals("true", prefs.getString("has_closings", ""));
        assertFalse(prefs.getBoolean("using_arc_headlines", true));
        assertEquals(5, prefs.getInt("interactions", 0));
        assertEquals(4, prefs.getInt("masterButtonCount", 0));
        assertEquals("[home, News]", MainAppDelegate.getDataSource().getAllContainers().toString());
        assertEquals(3, MainAppDelegate.getDataSource().getAllBanners().size());
        assertEquals("UA-11111111-1", MainAppDelegate.getGaTracker().getTrackingId());
    }

    @Test
    public void failedDownloadShowsNetworkIssueAndRetryStartsTheLauncherAgain() {
        // Serving null makes the config download fail. The dialog appears only after the
        // background download, so waitFor polls for it.
        backend.serve("/config.json", null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> latestDialog() != null);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("Network Issue", shadowOf(dialog).getTitle());
        // The positive button is the retry: it starts SplashScreen again and finishes the current
        // one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SplashScreen.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedDownloadAfterAGoodOneStartsMainActivityOnTheStoredContainers() {
        // The first launch stores a good config. The second launch's download fails, yet
        // MainActivity is still started with its extras, and the stored containers and button
        // count remain.
        launchSplash(null);
        backend.serve("/config.json", null);
        Intent next = launchSplash(new Intent().putExtra("sid", "123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("123", next.getStringExtra("sid"));
        assertEquals("[home, News]", MainAppDelegate.getDataSource().getAllContainers().toString());
        assertEquals(4, prefs.getInt("masterButtonCount", 0));
    }

    @Test
    public void configWithoutContainersShowsNetworkIssueAndExitGoesHome() throws Exception {
        // A config with an empty containers array brings up the dialog. Its negative button starts
        // the home screen, and nav_color is left unstored.
        serveConfig(config().put("containers", new org.json.JSONArray()));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> latestDialog() != null);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(nextStarted(splash).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(prefs.getString("nav_color", "").isEmpty());
    }

    @Test
    public void openedPushGoesToTheLauncherOnAColdStartWithItsNonEmptyFields() throws Exception {
        // With one running task reported, the opened push starts SplashScreen. Non-empty data
        // fields become string extras, so mn 7 becomes "7", while the empty st is dropped. The
        // title and body go to pushTitle and pushText, and freshPushFlag is set.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
        Intent intent = openPush(new JSONObject().put("sid", "55").put("st", "").put("mn", 7), "Storm", "Take cover");
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("55", intent.getStringExtra("sid"));
        assertEquals("7", intent.getStringExtra("mn"));
        assertFalse(intent.hasExtra("st"));
        assertEquals("Storm", intent.getStringExtra("pushTitle"));
        assertEquals("Take cover", intent.getStringExtra("pushText"));
        assertTrue(prefs.getBoolean("freshPushFlag", false));

        // With no running tasks reported, the opened push starts MainActivity directly.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        assertEquals(MainActivity.class.getName(), openPush(null, null, "Hello").getComponent().getClassName());
    }

    @Test
    public void receivedPushIsClearedOnlyWhenNotificationsAreOff() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A received push stays in the notification manager while notifications are enabled. Once
        // they are disabled, the next receive leaves none.
        OneSignal.receive(new OSNotification());
        assertEquals(1, shadowOf(manager).size());
        shadowOf(manager).setNotificationsEnabled(false);
        OneSignal.receive(new OSNotification());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void onlyMissingDefaultTagsAreSentAndNewsAloneWhenThereAreNone() throws Exception {
        // Waiting for these tags ensures the send made at start has finished before the stored
        // tags are removed.
        tags(); // the tags sent at start
        app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit().remove("tags").commit();
        // With the push library's stored tags removed, getTags is expected to send News alone.
        MainAppDelegate.getInstance().getTags();
        assertEquals("{\"News\":\"true\"}", tags().toString());

        OneSignal.sendTags(new JSONObject().put("News", "false").put("Weather", "KDAL"));
        // With News set to false and Weather to KDAL, getTags fills in only the missing defaults.
        // News and Weather keep their values, Sports becomes true, WxUpdates becomes an empty
        // string, and no key outside the defaults, such as Other, is added.
        MainAppDelegate.getInstance().getTags();
        JSONObject tags = tags();
        assertEquals("false", tags.getString("News"));
        assertEquals("KDAL", tags.getString("Weather"));
        assertEquals("true", tags.getString("Sports"));
        assertEquals("", tags.getString("WxUpdates"));
        assertNull(tags.opt("Other"));
    }
}
