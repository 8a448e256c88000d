/*
 * Events and the collection switch go through AnalyticsService; HuaweiAnalyticsService passes each
 * call unchanged to the HiAnalytics instance it fetches once, for the given context, when it is
 * constructed.
 */
package com.jaltevik

import android.content.Context
import android.os.Bundle
import com.huawei.hms.analytics.HiAnalytics

/**
 * An analytics SDK: events, and whether they are collected.
 */
interface AnalyticsService {
    fun logEvent(name: String, bundle: Bundle?)

    fun setCollectionEnabled(enabled: Boolean)
}

class HuaweiAnalyticsService(context: Context) : AnalyticsService {
    private val analytics = HiAnalytics.getInstance(context)

    override fun logEvent(name: String, bundle: Bundle?) = analytics.onEvent(name, bundle)

    override fun setCollectionEnabled(enabled: Boolean) = analytics.setAnalyticsEnabled(enabled)
}
