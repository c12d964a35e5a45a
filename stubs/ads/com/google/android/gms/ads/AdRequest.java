// Stand-in for the ad service's AdRequest: ads are not rebuilt here. It holds only what
// MainActivity calls, and requests nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        public Builder addTestDevice(String dispositivo) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
