/* Stand-in for Huawei HMS Ads' AdListener, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }
}
