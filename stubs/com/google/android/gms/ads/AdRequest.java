// Stand-in for the ad service's ad request (Google Mobile Ads), not the real library: the stand-in
// asks no ad server, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {

        /**
         * The id is ignored here, whereas the library's builder adds it to the request's test
         * devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
