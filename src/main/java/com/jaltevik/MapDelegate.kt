package com.jaltevik

/**
 * Holds Huawei's or Google's map object behind one type.
 */
open class MapDelegate(val underlying: Any)
