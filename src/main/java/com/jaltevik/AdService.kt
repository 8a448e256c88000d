/*
 * Two singletons implement the same two calls, one over Google's Mobile Ads SDK and one over
 * Huawei's HwAds, so callers can start either SDK and read its version through AdService alone.
 */
package com.jaltevik

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.huawei.hms.ads.HwAds

/**
 * Starts the ad SDK and tells its version.
 */
interface AdService {
    fun getVersion(ctx: Context): String

    fun initialize(ctx: Context)
}

object GmsAdService : AdService {
    override fun getVersion(ctx: Context): String = MobileAds.getVersion()

    override fun initialize(ctx: Context) = MobileAds.initialize(ctx)
}

object HuaweiAdService : AdService {
    override fun getVersion(ctx: Context): String = HwAds.getSDKVersion()

    override fun initialize(ctx: Context) = HwAds.init(ctx)
}
