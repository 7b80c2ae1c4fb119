// Stand-in for the OneSignal SDK (not the real SDK): a push the user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
