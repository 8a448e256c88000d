/*
 * Base class with empty callbacks, so a subclass overrides only the banner events it needs.
 */
package com.jaltevik

/**
 * Hears whether a banner loaded.
 */
open class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdFailedToLoad(errorCode: Int) {
    }
}
