/*
 * Lets the about screen report a privacy link tap to its host.
 */
package com.jaltevik

/**
 * Implemented by the about screen's host: the privacy link was tapped.
 */
interface PrivacyPolicyCallback {
    fun onPrivacyPolicyClicked()
}
