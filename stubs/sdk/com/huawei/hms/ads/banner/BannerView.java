/* Stand-in for Huawei HMS Ads' BannerView, only so that the bridge compiles: this build is the Google Play flavour and never selects HMS. */
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.BannerAdSize;

public final class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
        // Throws, unlike the library, so no banner view can exist.
        throw new UnsupportedOperationException("HMS is not in this build");
    }

    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void setBannerAdSize(BannerAdSize size) {
    }
}
