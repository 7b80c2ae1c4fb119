// Stand-in for Google Play services (not the real SDK): thrown by ProviderInstaller.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
