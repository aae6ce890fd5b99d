/*
 * Stand-in for an ad SDK's listener of a full-screen ad: the screens override onClosed().
 */
package unnamed;

public abstract class FullScreenAdListener {

    public void onClosed() {
    }
}
