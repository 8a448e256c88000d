/*
 * Constructing it with an activity is the whole action; nothing else is called. POST_NOTIFICATIONS
 * is a runtime permission only from API 33, so earlier versions get no request. The user's answer
 * goes to the activity's permission result callback under REQUEST_CODE.
 */
package pl.zenteno.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the notification permission (API 33 and later) when it is not granted.
 */
public class PermissionConfigurator {
    private static final int REQUEST_CODE = 7301;

    public PermissionConfigurator(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
