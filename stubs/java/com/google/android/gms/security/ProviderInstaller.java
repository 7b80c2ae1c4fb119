// Stand-in for Google Play services' security provider (not the real SDK). The JVM that hosts the app
// brings its own current TLS providers, so there is nothing to install: it only checks that TLS is there.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.Security;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        if (Security.getProviders("SSLContext.TLS") == null) {
            throw new GooglePlayServicesNotAvailableException("no TLS provider");
        }
    }
}
