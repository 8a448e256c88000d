/*
 * Initialises the default Firebase app only when none exists yet, so repeated calls do nothing
 * more.
 */
package com.jaltevik

import android.content.Context
import com.google.firebase.FirebaseApp

/**
 * Initialises Firebase once.
 */
object FirebaseInitializer {
    fun initialize(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
    }
}
