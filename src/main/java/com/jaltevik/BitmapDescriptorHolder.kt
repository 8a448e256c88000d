/*
 * Holds one marker image from either map SDK in the wrapper; each getter casts the held object
 * back to its SDK's type.
 */
package com.jaltevik

/**
 * A marker image of Huawei's or Google's map SDK.
 */
class BitmapDescriptorHolder : ServiceObjectWrapper {
    constructor(descriptor: com.huawei.hms.maps.model.BitmapDescriptor) : super(descriptor)

    constructor(descriptor: com.google.android.gms.maps.model.BitmapDescriptor) : super(descriptor)

    /**
     * Asking for the other SDK's type fails with ClassCastException, so only the getter that
     * matches the constructor used will work.
     */
    val huaweiInstance: com.huawei.hms.maps.model.BitmapDescriptor
        get() = getInstance() as com.huawei.hms.maps.model.BitmapDescriptor
    val googleInstance: com.google.android.gms.maps.model.BitmapDescriptor
        get() = getInstance() as com.google.android.gms.maps.model.BitmapDescriptor
}
