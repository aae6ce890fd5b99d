/*
 * Stand-in for an ad SDK's load request, which the ad stand-ins take and ignore.
 */
package unnamed;

public class AdLoadRequest {

    public static class Builder {
        public AdLoadRequest build() {
            return new AdLoadRequest();
        }
    }
}
