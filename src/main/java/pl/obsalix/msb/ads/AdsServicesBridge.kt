package pl.obsalix.msb.ads

import android.content.Context
import com.jaltevik.AdService
import com.jaltevik.GmsAdService
import com.jaltevik.HuaweiAdService
import com.jaltevik.createWithFallback

object AdsServicesBridge {

    /**
     * Chosen once when the object is first used; every call below goes to that same service.
     */
    private val adService: AdService = createWithFallback<AdService>({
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
