// Stand-in for the Quantcast measurement SDK (not the real SDK): counts the activity sessions started
// and not yet stopped; nothing is sent.
package com.quantcast.measurement.service;

import android.content.Context;

public class QuantcastClient {
    private static int activeSessions;

    public static void activityStart(Context context, String apiKey, String userId, String[] labels) {
        activeSessions++;
    }

    public static void activityStop() {
        activeSessions--;
    }

    public static int getActiveSessions() {
        return activeSessions;
    }
}
