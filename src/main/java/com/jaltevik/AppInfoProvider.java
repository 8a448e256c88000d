/*
 * Reads the device's installed package list at most once per seven-day window and keeps a random
 * per-install identifier, both through the same private shared preferences file. The package scan
 * stores its next allowed time after each run, so callers get null until that time passes. The
 * identifier is created on the first request and returned unchanged afterwards.
 */
package com.jaltevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppInfoProvider {
    /**
     * Seven days is 604,800,000 ms, added to the current time to set when the next scan may run.
     */
    public static final long CACHE_DURATION_MS = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    /**
     * Returns the installed package names separated by ';', at most once per CACHE_DURATION_MS
     * (null until that time has passed). Packages without a version name are included only
     * when includeUnversioned is set.
     */
    public final String collectInstalledPackages(Context applicationContext, boolean includeUnversioned) {
        final SharedPreferences prefs = applicationContext.getSharedPreferences("IwaSdkAppInfo", Context.MODE_PRIVATE);

        // A stored 0 means no scan has run yet, so the first call always collects.
        long collectAfter = prefs.getLong("get_installed_apps_after_date", 0);

        if (collectAfter != 0 && new Date().getTime() < collectAfter)
            return null;

        StringBuilder sb = new StringBuilder();
        List<PackageInfo> installedPackages = applicationContext.getPackageManager().getInstalledPackages(0);
        int pkgCount = installedPackages.size();
        for (int i = 0; i < pkgCount; i++)
        {
            PackageInfo packageInfo = installedPackages.get(i);
            // Each kept name is followed by ';', so packages a and b give "a;b;" with a trailing
            // separator, and no kept packages give "".
            if(includeUnversioned || null != packageInfo.versionName)
                sb.append(packageInfo.packageName + ";");
        }

        // The next allowed time is written even when the result is empty, so an empty string also
        // starts a new seven-day wait.
        long nextCollectAfter = new Date().getTime() + CACHE_DURATION_MS;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("get_installed_apps_after_date", nextCollectAfter);
        editor.apply();

        return sb.toString();
    }

    public String collectVersionedPackages(Context applicationContext)
    {
        // Shares the same stored timestamp, so calling this also makes collectInstalledPackages
        // return null for the next seven days.
        return collectInstalledPackages(applicationContext, false);
    }

    public String getOrCreateDeviceId(Context applicationContext) {
        final SharedPreferences prefs = applicationContext.getSharedPreferences("IwaSdkAppInfo", Context.MODE_PRIVATE);

        // Once a UUID is stored, later calls return it, so the value stays stable until the
        // preferences are cleared.
        String appDeviceId = prefs.getString("app_device_id", null);
        if(appDeviceId == null) {
            appDeviceId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_device_id", appDeviceId);
            editor.apply();
        }

        return appDeviceId;
    }
}
