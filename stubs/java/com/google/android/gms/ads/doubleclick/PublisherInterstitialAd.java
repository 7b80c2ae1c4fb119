// Stand-in for Google Play services ads (not the real SDK): a full-screen ad. There is no ad server here,
// so every request comes back, on the main thread, with no fill, and nothing is ever shown.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private PublisherAdRequest lastRequest;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public PublisherAdRequest getLastRequest() {
        return lastRequest;
    }

    public void loadAd(PublisherAdRequest request) {
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(AdListener.ERROR_CODE_NO_FILL));
    }

    public void show() {
    }
}
