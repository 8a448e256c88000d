/* Stand-in for Huawei HMS Analytics Kit's HiAnalyticsInstance, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.analytics;

import android.os.Bundle;

public interface HiAnalyticsInstance {
    void onEvent(String name, Bundle params);

    void setAnalyticsEnabled(boolean enabled);
}
