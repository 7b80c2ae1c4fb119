// Stand-in for Google Play services (not the real SDK): thrown by ProviderInstaller.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
