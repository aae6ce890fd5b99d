/*
 * Stand-in for the load request of Google's ad SDK, which the ad stand-ins take and ignore.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            // Holds no targeting settings, unlike the SDK's.
            return new AdRequest();
        }
    }
}
