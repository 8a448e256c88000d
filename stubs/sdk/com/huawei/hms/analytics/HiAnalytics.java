/* Stand-in for Huawei HMS Analytics Kit's HiAnalytics, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.analytics;

import android.content.Context;

public final class HiAnalytics {
    public static HiAnalyticsInstance getInstance(Context context) {
        // Throws, where the library returns an analytics instance.
        throw new UnsupportedOperationException("HMS is not in this build");
    }
}
