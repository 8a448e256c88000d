/*
 * Sends two purchase-finished broadcasts to the app's own package and checks that a receiver
 * counts them and totals their prices in the default shared preferences. The prices differ in
 * decimal mark and unit spelling, "3,40 PLN" and "4.60pln", and both must be read: 3.40 + 4.60
 * gives the 8.0 asserted with a count of 2.
 */
package com.jaltevik.receivers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyServiceFinishedTest {

    @Test
    public void purchaseBroadcastsAreTallied() {
        Application app = RuntimeEnvironment.getApplication();
        for (String price : new String[]{"3,40 PLN", "4.60pln"}) {
            app.sendBroadcast(new Intent("com.skycash.BUY_SERVICE_FINISHED").setPackage(app.getPackageName())
                    .putExtra("price", price).putExtra("service", "bilet"));
        }
        // Broadcasts are delivered on the main looper, so it is idled before the preferences are
        // read.
        shadowOf(getMainLooper()).idle();
        SharedPreferences prefs = app.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("skycash_szt", 0));
        assertEquals(8.0f, prefs.getFloat("skycash_pln", 0), 0.001f);
    }
}
