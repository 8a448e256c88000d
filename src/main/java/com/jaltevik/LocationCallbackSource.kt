package com.jaltevik

import android.os.Parcelable

/**
 * A platform location callback that hands its results, of types R and A, to a bridge callback.
 */
interface LocationCallbackSource<R : Parcelable, A : Parcelable>
