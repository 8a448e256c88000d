/*
 * Wraps a banner size from the Huawei or the Google ads library in one type, with the selector
 * picking which library's constant to wrap.
 */
package pl.obsalix.msb.ads

import com.huawei.hms.ads.BannerAdSize
import com.jaltevik.MobileServicesSelector

class AdSize private constructor(val size: Any) {

    companion object {

        val MEDIUM_RECTANGLE = MobileServicesSelector.select({
            AdSize(BannerAdSize.BANNER_SIZE_300_250)
        }, {
            AdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE)
        })
    }

}
