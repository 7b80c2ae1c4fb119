/*
 * Application subclass that runs once per process. onCreate updates the security provider, opens
 * the SetupDataSource that screens reach through getDataSource, starts OneSignal with handlers for
 * opened and received notifications, registers Outbrain and initializes Places. The statics
 * sharedInstance and database are set only in onCreate, and mTracker only in configureGA, so the
 * static getters return null before that. Opened notifications become an Intent carrying the
 * payload's fields, and received ones are stored as inbox messages. getTags makes sure the default
 * OneSignal tags exist.
 */
package com.dallalor.android.source;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.libraries.places.api.Places;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAppDelegate extends Application
{
    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET = 1;

    private static SetupDataSource  database;
    private static Tracker mTracker;
    private static JSONObject tagsObject;
    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static MainAppDelegate sharedInstance;
    private SharedPreferences sharedPrefs;

    public static MainAppDelegate getInstance()
    {
        return sharedInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try {
            // Updates the Play Services security provider if needed, then builds a default TLS
            // context; any failure is only logged and startup goes on.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        sharedInstance = this;
        sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);

        // Analytics is set up here only when a non-empty ga_android_id is already stored.
        if(sharedPrefs.contains("ga_android_id") && !(sharedPrefs.getString("ga_android_id", "")).isEmpty())
        {
            configureGA();
        }

        // Opened before OneSignal starts, because the received-notification handler writes inbox
        // messages to it.
        database = new SetupDataSource(this);
        database.open();
        OneSignal
                .startInit(this)
                .setNotificationOpenedHandler(new GDMNotificationOpenedHandler())
                .setNotificationReceivedHandler(new GDMNotificationReceivedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .init();

        // The subscription follows pushAlertsEnabled (default true). The builder above passes
        // false to unsubscribeWhenNotificationsAreDisabled.
        if (sharedPrefs.getBoolean("pushAlertsEnabled", true)){
            OneSignal.setSubscription(true);
        }
        else{
            OneSignal.setSubscription(false);
        }

        // When IDs arrive, debuggable builds log them and the tags are checked again; getTags is
        // also called right away below, so the check can run twice.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
                if (isDebuggable) {
                    if (userId != null) {
                        Log.e("OneSignal", "Player/User ID: " + userId);
                    }
                    if (registrationId != null) {
                        Log.e("OneSignal", "Registration ID: " + registrationId);
                    }
                }
                getTags();
            }
        });
        getTags();

        try
        {
            // A registration failure is logged and startup goes on to Places.
            Outbrain.register(this, (getResources().getString(R.string.outbrain_key)));
        }
        catch (OutbrainException e)
        {
            Log.e("HERE MainAppDelegate", "Outbrain failed to load. Exception: " + e.toString());
        }

        initPlaces();
    }

    /**
     * Phones use ga_android_id and other device types ga_android_tablet_id, which is "" if unset.
     * Without a stored ga_android_id it falls back to the ga_id resource.
     */
    void configureGA()
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        if(sharedPrefs.contains("ga_android_id") && !(sharedPrefs.getString("ga_android_id", "")).isEmpty())
        {
            if(getString(R.string.device_type).equals("phone"))
            {
                mTracker = analytics.newTracker(sharedPrefs.getString("ga_android_id", ""));
            }
            else
            {
                mTracker = analytics.newTracker(sharedPrefs.getString("ga_android_tablet_id", ""));
            }
        }
        else
        {
            mTracker = analytics.newTracker(getString(R.string.ga_id));
        }
        // Logs the phone ID even when the tablet ID was used.
        Log.d("Printing GAID***", "*******Printing GAID***\n" + sharedPrefs.getString("ga_android_id", ""));
    }

    public static SetupDataSource getDataSource()
    {
        return database;
    }

    public static Tracker getGaTracker()
    {
        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Done in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by startup code.
        MultiDex.install(this);
    }

    public static void checkNotificationBadges(Context context)
    {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // When the user has turned off notifications for the app, the ones OneSignal has posted
        // are cleared.
        if(!manager.areNotificationsEnabled())
        {
            OneSignal.clearOneSignalNotifications();
        }
    }

    /**
     * Fetches this device's OneSignal tags and sends only the missing defaults: News, General,
     * Live and Sports as "true", Weather and WxUpdates as "". For example, existing
     * {"News":"false"} sends the other five and leaves News false. Nothing is sent when all six
     * exist, and a null result sends only News="true".
     */
    public void getTags()
    {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                JSONObject jsonToPut = new JSONObject();
                if(tags != null) {
                    // Kept in the static field and replaced on every callback.
                    tagsObject = tags;
                    try {
                        if (!tagsObject.has("News")) {
                            jsonToPut.put("News", "true");
                        }
                        if (!tagsObject.has("General")) {
                            jsonToPut.put("General", "true");
                        }
                        if (!tagsObject.has("Live")) {
                            jsonToPut.put("Live", "true");
                        }
                        if (!tagsObject.has("Sports")) {
                            jsonToPut.put("Sports", "true");
                        }
                        if (!tagsObject.has("Weather")) {
                            jsonToPut.put("Weather", "");
                        }
                        if (!tagsObject.has("WxUpdates")) {
                            jsonToPut.put("WxUpdates", "");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    if (jsonToPut.length() != 0) {
                        //Sending onesignal the tags
                        OneSignal.sendTags(jsonToPut);
                    }
                }
                else {
                    try {
                        jsonToPut.put("News", "true");
                        OneSignal.sendTags(jsonToPut);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void initPlaces () {
        // Initialize the Places SDK with a key assembled from four string resources
        if (!Places.isInitialized()) {
            String apiKey = getString(R.string.placesKey1) + getString(R.string.placesKey2)+ getString(R.string.placesKey3) + getString(R.string.placesKey4);
            // Uses sharedInstance as the context, so this must run after onCreate assigns it.
            Places.initialize(sharedInstance, apiKey);
        }
    }

    /**
     * Builds the launch intent for a tapped notification. SplashScreen is chosen when isAppRunning
     * reports false, MainActivity otherwise.
     */
    class GDMNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            boolean appRunning = isAppRunning();
            Intent intent;
            if(!appRunning) {
                intent = new Intent(getApplicationContext(), SplashScreen.class);
            } else {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }
            String stringSid = "", stringSt = "", stringMn = "", stringMc = "", stringUrl = "";
            if(result.notification.payload.additionalData != null) {
                JSONObject additionalData = result.notification.payload.additionalData;

                if(additionalData.has("sid"))
                {
                    // A read failure leaves the value empty, and empty values are never added as
                    // extras, so only sid, st, mn, mc and url with content are passed on.
                    try {
                        stringSid = additionalData.getString("sid");
                    } catch (JSONException e) {
                        stringSid = "";
                    }
                }

                if(additionalData.has("st"))
                {
                    try {
                        stringSt = additionalData.getString("st");
                    } catch (JSONException e) {
                        stringSt = "";
                    }
                }

                if(additionalData.has("mn"))
                {
                    try {
                        stringMn = additionalData.getString("mn");
                    } catch (JSONException e) {
                        stringMn = "";
                    }
                }

                if(additionalData.has("mc"))
                {
                    try {
                        stringMc = additionalData.getString("mc");
                    } catch (JSONException e) {
                        stringMc = "";
                    }
                }

                if(additionalData.has("url"))
                {
                    try {
                        stringUrl = additionalData.getString("url");
                    } catch (JSONException e) {
                        stringUrl = "";
                    }
                }
                intent.putExtra("onesignaldata", "true");
                if(!stringSid.equals("")) {
                    intent.putExtra("sid", stringSid);
                }

                if(!stringSt.equals("")) {
                    intent.putExtra("st", stringSt);
                }

                if(!stringMn.equals("")) {
                    intent.putExtra("mn", stringMn);
                }

                if(!stringMc.equals("")) {
                    intent.putExtra("mc", stringMc);
                }

                if(!stringUrl.equals("")) {
                    intent.putExtra("url", stringUrl);
                }
            }
            if(result.notification.payload != null) {
                intent.putExtra("onesignaldata", "true");
                if (result.notification.payload.title != null) {
                    // Title and body are passed as pushTitle and pushText only when present.
                    intent.putExtra("pushTitle", result.notification.payload.title);
                }

                if (result.notification.payload.body != null) {
                    intent.putExtra("pushText", result.notification.payload.body);
                }
            }
            // NEW_TASK is needed to start from the Application context; with CLEAR_TASK the
            // existing task is cleared and the target starts fresh with no animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Saved before the launch, so the flag is already set when the target activity starts.
            sharedPrefs.edit().putBoolean("freshPushFlag", true).apply();
            sharedInstance.startActivity(intent);
        }
    }

    class GDMNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            // Every received notification rechecks whether notifications are enabled for the app,
            // and is kept for the inbox.
            checkNotificationBadges(sharedInstance);
            // Each received notification's title and body become an inbox message in the database.
            database.createInboxMessage(notification.payload.title, notification.payload.body);
        }
    }

    /**
     * Counts up to 10 running tasks. Exactly one counted task gives false, which leads to a
     * SplashScreen launch. Zero or several tasks give true, and so does a missing ActivityManager.
     */
    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean isActivityFound = true;
        int taskCount = 0;
        if (activityManager != null) {
            for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(10)) {
                taskCount++;
            }
            if(taskCount == 1) {
                isActivityFound = false;
            } else {
                isActivityFound = true;
            }
        }
        return isActivityFound;
    }
}
