/* Stand-in for Google Mobile Ads' MobileAds (an ad service is not rebuilt here): initialising does nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    public static void initialize(Context context) {
    }

    public static String getVersion() {
        // A fixed text in this stub, where the real SDK reports its own version.
        return "stand-in";
    }
}
