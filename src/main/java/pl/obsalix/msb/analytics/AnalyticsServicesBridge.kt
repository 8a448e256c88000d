/*
 * Analytics bridge whose constructor is private, so instances come through the SingletonHolder
 * companion, which is given a Context. At construction it picks the Huawei or the Google analytics
 * service and forwards event logging and collection switching to it.
 */
package pl.obsalix.msb.analytics

import android.content.Context
import android.os.Bundle
import com.jaltevik.AnalyticsService
import com.jaltevik.HuaweiAnalyticsService
import com.jaltevik.SingletonHolder
import com.jaltevik.MobileServicesSelector
import pl.obsalix.msb.analytics.gms.GMSAnalyticsService

class AnalyticsServicesBridge private constructor(context: Context) {

    companion object : SingletonHolder<AnalyticsServicesBridge, Context>(::AnalyticsServicesBridge)

    private val analytics: AnalyticsService = MobileServicesSelector.select<AnalyticsService>({
        HuaweiAnalyticsService(context)
    }, {
        GMSAnalyticsService(context)
    })

    /**
     * A null bundle is passed on unchanged to the chosen service.
     */
    fun logEvent(name: String, bundle: Bundle? = null) {
        analytics.logEvent(name, bundle)
    }

    fun setCollectionEnabled(enabled: Boolean) {
        analytics.setCollectionEnabled(enabled)
    }

}
