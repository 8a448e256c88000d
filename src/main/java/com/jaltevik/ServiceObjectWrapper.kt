/*
 * Keeps one SDK object untyped, and getInstance returns it as stored.
 */
package com.jaltevik

/**
 * Holds an object of Huawei's or Google's SDK behind one type.
 */
open class ServiceObjectWrapper(private val instance: Any) {
    fun getInstance(): Any = instance
}
