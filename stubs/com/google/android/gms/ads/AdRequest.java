// Stand-in for Google Mobile Ads' AdRequest (outside service, not rebuilt): an empty request.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
