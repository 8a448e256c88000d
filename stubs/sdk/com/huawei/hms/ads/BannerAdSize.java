/* Stand-in for Huawei HMS Ads' BannerAdSize, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.ads;

public final class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_300_250 = new BannerAdSize();
}
