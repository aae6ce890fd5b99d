/*
 * Stand-in for the ad listener of Google's ad SDK: the screens override onAdClosed().
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
