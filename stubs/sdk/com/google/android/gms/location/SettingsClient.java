/* Stand-in for Google Play services' SettingsClient (the tree only obtains it). */
package com.google.android.gms.location;

/**
 * Empty in this stub: the real client's methods, such as checkLocationSettings, are absent.
 */
public final class SettingsClient {
}
