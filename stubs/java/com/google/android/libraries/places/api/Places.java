// Stand-in for the Places SDK (not the real SDK): keeps the key it is initialised with.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    private static String apiKey;

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Places needs an API key");
        }
        apiKey = key;
    }
}
