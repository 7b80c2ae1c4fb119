// Stand-in for Google Play services ads (not the real SDK): an ad request, its content url and test devices.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.List;

public class PublisherAdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private final String contentUrl;
    private final List<String> testDevices;

    private PublisherAdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        testDevices = builder.testDevices;
    }

    public static class Builder {
        private String contentUrl;
        private final List<String> testDevices = new ArrayList<>();

        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
