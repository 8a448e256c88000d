/*
 * Holds one location request's interval and priority and turns them into either SDK's request
 * type. The defaults are one minute and balanced power accuracy, and they can be changed before
 * toGms or toHms is called.
 */
package com.jaltevik

/**
 * How often (milliseconds) and how precisely (a priority such as 100, high accuracy) to locate.
 */
class LocationRequest2 {
    var interval: Long = 60_000L
    var priority: Int = com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

    fun toGms(): com.google.android.gms.location.LocationRequest =
        com.google.android.gms.location.LocationRequest.create().setInterval(interval).setPriority(priority)

    fun toHms(): com.huawei.hms.location.LocationRequest =
        com.huawei.hms.location.LocationRequest().setInterval(interval).setPriority(priority)
}
