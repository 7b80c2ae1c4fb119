// Stand-in for the OneSignal SDK (not the real SDK): a push received.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
