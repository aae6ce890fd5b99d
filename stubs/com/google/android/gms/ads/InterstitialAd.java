/*
 * Stand-in for the interstitial (full-screen) ad of Google's ad SDK. It fetches and shows nothing:
 * loadAd marks it loaded, and show closes it at once, calling the listener's onAdClosed(), so that
 * the screens' code after an ad runs as it would on a device.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing shows; the SDK calls onAdClosed only after the user dismisses the ad.
     */
    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
