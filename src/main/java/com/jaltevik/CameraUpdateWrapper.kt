/*
 * Holds one camera move from either map SDK in the shared ServiceObjectWrapper, and the
 * constructor called decides which one. Each getter casts the held object back, so only the getter
 * matching that constructor works and the other throws ClassCastException.
 */
package com.jaltevik

/**
 * A camera move of Huawei's or Google's map SDK.
 */
class CameraUpdateWrapper : ServiceObjectWrapper {
    constructor(update: com.huawei.hms.maps.CameraUpdate) : super(update)

    constructor(update: com.google.android.gms.maps.CameraUpdate) : super(update)

    val huaweiInstance: com.huawei.hms.maps.CameraUpdate
        get() = getInstance() as com.huawei.hms.maps.CameraUpdate
    val googleInstance: com.google.android.gms.maps.CameraUpdate
        get() = getInstance() as com.google.android.gms.maps.CameraUpdate
}
