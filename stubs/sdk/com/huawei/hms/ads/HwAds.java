/* Stand-in for Huawei HMS Ads' HwAds, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {
    public static void init(Context context) {
        // Throws, where the library initialises the ads SDK.
        throw new UnsupportedOperationException("HMS is not in this build");
    }

    public static String getSDKVersion() {
        throw new UnsupportedOperationException("HMS is not in this build");
    }
}
