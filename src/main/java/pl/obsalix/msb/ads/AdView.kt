package pl.obsalix.msb.ads

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.huawei.hms.ads.BannerAdSize
import com.huawei.hms.ads.banner.BannerView
import com.jaltevik.AdListener
import com.jaltevik.createWithFallback
import com.jaltevik.runWithFallback

class AdView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    /**
     * Both branches yield a ViewGroup, so the host layout holds either SDK's banner the same way.
     */
    private val adView: ViewGroup = createWithFallback<ViewGroup>({
        BannerView(context.applicationContext)
    }, {
        AdManagerAdView(context.applicationContext)
    })

    init {
        addView(adView)
    }

    /**
     * The cast is unchecked: a wrong type fails with ClassCastException where the result is used,
     * not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getAdView() = adView as T

    fun setAdId(adId: String) {
        runWithFallback({
            getAdView<BannerView>().setAdId(adId)
        }, {
            getAdView<AdManagerAdView>().setAdUnitId(adId)
        })
    }

    fun setAdListener(adListener: AdListener?) {
        runWithFallback({
            getAdView<BannerView>().setAdListener(null)
        }, {
            // Nothing is set on the AdManagerAdView
        })
    }

    fun setAdSizes(adSizes: List<AdSize>) {
        runWithFallback({
            // Only the first size reaches BannerView; an empty list throws
            // IndexOutOfBoundsException.
            getAdView<BannerView>().setBannerAdSize(adSizes[0].size as BannerAdSize)
        }, {
            getAdView<AdManagerAdView>().setAdSizes(*adSizes.map { it.size as com.google.android.gms.ads.AdSize }.toTypedArray())
        })
    }

}
