// Stand-in for the Outbrain SDK (not the real SDK): registration keeps the partner key; nothing is fetched.
package com.outbrain.OBSDK;

import android.content.Context;

public class Outbrain {
    private static String partnerKey;

    public static void register(Context context, String key) throws OutbrainException {
        if (key == null || key.isEmpty()) {
            throw new OutbrainException("Outbrain needs a partner key");
        }
        partnerKey = key;
    }

    public static String getPartnerKey() {
        return partnerKey;
    }
}
