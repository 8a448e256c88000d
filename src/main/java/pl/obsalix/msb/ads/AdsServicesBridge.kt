/*
 * Singleton that picks the Huawei or the Google ad service when it is first accessed. It forwards
 * version queries and initialization to that service.
 */
package pl.obsalix.msb.ads

import android.content.Context
import com.jaltevik.AdService
import com.jaltevik.GmsAdService
import com.jaltevik.HuaweiAdService
import com.jaltevik.MobileServicesSelector

object AdsServicesBridge {

    private val adService: AdService = MobileServicesSelector.select<AdService>({
        HuaweiAdService
    }, {
        GmsAdService
    })

    fun getVersion(ctx: Context): String {
        return adService.getVersion(ctx)
    }

    fun initialize(ctx: Context) {
        adService.initialize(ctx)
    }
}
