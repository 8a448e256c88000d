/*
 * Sets up notifications for an activity by creating the app's notification channel, checking
 * whether notifications are allowed, and prompting the user through a Snackbar, the system
 * permission dialog or the app details settings screen. checkNotificationPermission is the entry
 * point. On Android 13 and later it creates the channel first, then logs when permission is
 * granted, shows the Snackbar when a rationale is expected, and otherwise launches the request
 * directly. On older versions it only shows the Snackbar when notifications are disabled. The
 * Snackbar action leads to onSnackbarAction, which either requests again or opens settings. The
 * caller registers the launcher and handles its result.
 */
package com.jaltevik

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

object NotificationPermissionHelper {
    fun onSnackbarAction(activity: Activity,
                         resultLauncher: ActivityResultLauncher<Array<String>>, view: View) {
        //User has denied permission previously
        val rationaleRequired =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

        // Below Android 13 rationaleRequired is always false, so on those devices this branch
        // always opens settings instead of requesting.
        if (rationaleRequired) {
            //Request permissions
            requestNotificationPermission(resultLauncher)
        } else {
            //Navigate to settings manually for permissions
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The "package" scheme with this app's package name opens this app's own details page.
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }
    }

    /**
     * Nothing is returned here; the grant result arrives in whatever callback the caller
     * registered with the launcher.
     */
    fun requestNotificationPermission(resultLauncher: ActivityResultLauncher<Array<String>>
    ) {
        resultLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }
    /**
     * Calling this repeatedly changes nothing once a channel with the configured ID exists, so it
     * can run on every permission check.
     */
    fun createNotificationChannel(activity: Activity) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManagerCompat =
                NotificationManagerCompat.from(activity.applicationContext)

            val mNotificationChannelID =
                activity.getString(R.string.appNotificationChannelId)
            //check if channel is already created
            if (notificationManagerCompat.getNotificationChannel(mNotificationChannelID) == null) {
                // Title and description are format strings that take the app name as their
                // argument.
                val name =
                    activity.getString(R.string.notificationChannelTitle, activity.getString(R.string.app_name))
                val description =
                    activity.getString(
                        R.string.notificationChannelDescription,
                        activity.getString(R.string.app_name)
                    )
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel(mNotificationChannelID, name, importance)
                mChannel.description = description
                mChannel.enableVibration(true)
                mChannel.enableLights(true)
                notificationManagerCompat.createNotificationChannel(mChannel)
            }
        }

    }

    /**
     * Within this object it is only called from the Android 13+ branch of
     * checkNotificationPermission.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun checkNotificationPermission(
        snackView: View,
        activity: Activity,
        resultLauncher: ActivityResultLauncher<Array<String>>
    ) {
        //check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The channel is created before any prompt, so it exists even if the user later denies
            // permission.
            createNotificationChannel(activity)
            if (hasNotificationPermission(activity)) {
                //permissions is granted
                ErrorLogger.log("permissions is granted")
            } else {
                //User has denied permission previously
                val rationaleRequired =
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

                if (rationaleRequired) {
                    //Explain the permission before requesting it again
                    showPermissionSnackbar(activity, snackView, resultLauncher)
                } else {
                    // When no rationale is expected, the system dialog is launched directly with
                    // no Snackbar first.
                    requestNotificationPermission(
                        resultLauncher
                    )
                }
            }
        } else {
            //check if notifications are enabled
            val notificationManagerCompat = NotificationManagerCompat.from(activity)

            // This branch does not create the channel; it only shows the Snackbar when the user
            // has disabled notifications.
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                ErrorLogger.log("showNotificationSnackbar")
                showPermissionSnackbar(activity, snackView, resultLauncher)
            }
        }
    }

    fun showPermissionSnackbar(
        activity: Activity, snackView: View,
        resultLauncher: ActivityResultLauncher<Array<String>>
    ) {
        // Long-duration Snackbar attached to snackView; its action repeats the rationale check in
        // onSnackbarAction, which on pre-13 devices always ends in settings.
        Snackbar.make(
            snackView,
            R.string.error_check_notification_permissions,
            Snackbar.LENGTH_LONG
        )
            .setAction(
                "Ustawienia"
            ) { notifView: View ->
                onSnackbarAction(
                    activity, resultLauncher, notifView
                )
            }
            .show()
    }
}
