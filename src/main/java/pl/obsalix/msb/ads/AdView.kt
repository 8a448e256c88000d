/*
 * Hosts one banner view, either Huawei's or Google's, inside a FrameLayout and forwards the ad id,
 * listener and sizes to it. The inner view is created once at construction. Each setter runs the
 * matching library branch and casts the stored view to that library's type.
 */
package pl.obsalix.msb.ads

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.huawei.hms.ads.BannerAdSize
import com.huawei.hms.ads.banner.BannerView
import com.jaltevik.AdListener
import com.jaltevik.MobileServicesSelector

class AdView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    /**
     * The inner view is built from the application context rather than from the context passed in.
     */
    private val adView: ViewGroup = MobileServicesSelector.select<ViewGroup>({
        BannerView(context.applicationContext)
    }, {
        AdManagerAdView(context.applicationContext)
    })

    init {
        addView(adView)
    }

    /**
     * The cast is unchecked, so a wrong T fails only when the result is used as that type. Each
     * branch must therefore match the branch that built adView.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getAdView() = adView as T

    fun setAdId(adId: String) {
        MobileServicesSelector.execute({
            getAdView<BannerView>().setAdId(adId)
        }, {
            getAdView<AdManagerAdView>().setAdUnitId(adId)
        })
    }

    fun setAdListener(adListener: AdListener?) {
        MobileServicesSelector.execute({
            // A null listener clears the Huawei listener. Otherwise the shared listener is
            // wrapped, and the Huawei integer error code is passed straight through.
            getAdView<BannerView>().setAdListener(adListener?.let {
                object : com.huawei.hms.ads.AdListener() {
                    override fun onAdLoaded() = it.onAdLoaded()
                    override fun onAdFailed(errorCode: Int) = it.onAdFailedToLoad(errorCode)
                }
            })
        }, {
            getAdView<AdManagerAdView>().adListener = adListener?.let {
                object : com.google.android.gms.ads.AdListener() {
                    override fun onAdLoaded() = it.onAdLoaded()
                    /**
                     * Only the numeric code of the Google error reaches the shared listener.
                     */
                    override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) = it.onAdFailedToLoad(error.code)
                }
            }
        })
    }

    fun setAdSizes(adSizes: List<AdSize>) {
        MobileServicesSelector.execute({
            // Huawei takes a single size, so only the first entry is used. An empty list throws
            // IndexOutOfBoundsException.
            getAdView<BannerView>().setBannerAdSize(adSizes[0].size as BannerAdSize)
        }, {
            // Every entry must wrap a Google size, or the cast throws ClassCastException.
            getAdView<AdManagerAdView>().setAdSizes(*adSizes.map { it.size as com.google.android.gms.ads.AdSize }.toTypedArray())
        })
    }

}
