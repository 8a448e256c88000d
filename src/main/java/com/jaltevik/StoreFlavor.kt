/*
 * Answers store questions for this build: the Google Play checks return true, and the other two
 * follow from it.
 */
package com.jaltevik

/**
 * The store this build is made for. This is the Google Play build: Google's mobile services,
 * the Play Store link, and the map-type menu that Google maps offer.
 */
object StoreFlavor {
    fun isGooglePlay(): Boolean = true

    /**
     * Derived from isGooglePlay, so it is false in this build.
     */
    fun isHuawei(): Boolean = !isGooglePlay()

    fun isMapMenuEnabled(): Boolean = isGooglePlay()
}
