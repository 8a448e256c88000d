/*
 * Weak reference that keeps its referent's hash code, readable even after the referent is cleared.
 */
package com.jaltevik

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

internal class HashedWeakReference<T> : WeakReference<T?> {
    @JvmField
    val hash: Int

    constructor(referent: T?, queue: ReferenceQueue<in T?>?) : super(referent, queue) {
        hash = referent?.hashCode() ?: 0
    }
}
