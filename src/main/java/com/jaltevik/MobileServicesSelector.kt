/*
 * Only the chosen lambda runs, so the other SDK's code is never touched. execute calls select for
 * side effects only.
 */
package com.jaltevik

/**
 * Picks Huawei's mobile services or Google's, after the store the build is made for.
 */
object MobileServicesSelector {
    fun <T> select(hms: () -> T, gms: () -> T): T = if (StoreFlavor.isHuawei()) hms() else gms()

    fun execute(hms: () -> Unit, gms: () -> Unit) = select(hms, gms)
}
