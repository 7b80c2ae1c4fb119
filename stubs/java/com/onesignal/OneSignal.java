// Stand-in for the OneSignal push SDK (not the real SDK). There is no push server here: the device's
// part is done locally. Tags and the subscription are kept in the app's own preferences, as the server
// would keep them for this device; getTags answers with the tags sent (null before any were sent).
// receive() and open() are where a push from outside enters: receive posts the notification and calls
// the received handler, open calls the opened handler. Like the SDK, which answers once its server has,
// idsAvailable and getTags answer on a background thread, here one thread in the order they were asked.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static Context context;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static int notificationId;
    private static final ExecutorService answers = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OneSignal");
        thread.setDaemon(true);
        return thread;
    });

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        /**
         * The option is ignored here; in the OneSignal SDK it sets how a push is shown while the
         * app is in the foreground.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /**
         * Ignored here; the OneSignal SDK uses it to unsubscribe the device when notifications are
         * turned off.
         */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            OneSignal.context = context.getApplicationContext();
            OneSignal.openedHandler = openedHandler;
            OneSignal.receivedHandler = receivedHandler;
        }
    }

    private static SharedPreferences store() {
        return context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }

    public static void setSubscription(boolean enable) {
        store().edit().putBoolean("subscribed", enable).apply();
    }

    public static boolean isSubscribed() {
        return store().getBoolean("subscribed", true);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        String userId = store().getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            store().edit().putString("userId", userId).apply();
        }
        String id = userId;
        // The registration id is always null here, where the SDK passes the device's push token
        // once it has one.
        answers.execute(() -> handler.idsAvailable(id, null));
    }

    public static void getTags(GetTagsHandler handler) {
        answers.execute(() -> {
            String stored = store().getString("tags", null);
            JSONObject tags = null;
            try {
                tags = stored == null ? null : new JSONObject(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.tagsAvailable(tags);
        });
    }

    public static void sendTags(JSONObject newTags) {
        try {
            JSONObject tags = new JSONObject(store().getString("tags", "{}"));
            for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, newTags.get(key));
            }
            store().edit().putString("tags", tags.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendTag(String key, String value) {
        try {
            sendTags(new JSONObject().put(key, value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every notification of the app, while the SDK clears only those OneSignal posted.
     */
    public static void clearOneSignalNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void receive(OSNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(notification.payload.title)
                .setContentText(notification.payload.body);
        manager.notify(++notificationId, builder.build());
        if (receivedHandler != null) {
            receivedHandler.notificationReceived(notification);
        }
    }

    public static void open(OSNotificationOpenResult result) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(result);
        }
    }
}
