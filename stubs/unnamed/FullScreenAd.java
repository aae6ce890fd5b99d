/*
 * Stand-in for an ad SDK's interstitial (full-screen) ad. It fetches and shows nothing: load marks
 * it loaded, and show closes it at once, calling the listener's onClosed(), so that the screens'
 * code after an ad runs as it would on a device.
 */
package unnamed;

import android.content.Context;

public class FullScreenAd {

    private boolean loaded;
    private FullScreenAdListener listener;

    public FullScreenAd(Context context) {
    }

    public void setUnitId(String unitId) {
    }

    public void load(AdLoadRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setListener(FullScreenAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onClosed();
        }
    }
}
