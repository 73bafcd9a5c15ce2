// Stand-in for the Mobile Ads AdRequest: an empty request made with AdRequest.Builder
// (addTestDevice(String) adds a test device, build() makes the request).
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
