/*
 * Sends analytics calls to Firebase Analytics, creating the instance on first use after running
 * FirebaseInitializer with the given context.
 */
package pl.obsalix.msb.analytics.gms

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaltevik.AnalyticsService
import com.jaltevik.FirebaseInitializer

internal class GMSAnalyticsService(
    context: Context
) : AnalyticsService {

    /**
     * Kotlin's default lazy is synchronized, so initialization runs at most once even when first
     * calls happen concurrently.
     */
    private val analyticsLazy: Lazy<FirebaseAnalytics> = lazy {
        FirebaseInitializer.initialize(context)
        FirebaseAnalytics.getInstance(context)
    }

    fun getFirebaseAnalytics() = analyticsLazy.value

    override fun setCollectionEnabled(enabled: Boolean) {
        getFirebaseAnalytics().setAnalyticsCollectionEnabled(enabled)
    }

    override fun logEvent(name: String, bundle: Bundle?) {
        getFirebaseAnalytics().logEvent(name, bundle)
    }
}
