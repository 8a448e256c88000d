/*
 * Receives a purchase-finished broadcast, logs every intent extra as "key: value" lines, then
 * parses the "price" extra and adds one purchase and that amount to the running totals kept in
 * private shared preferences.
 */
package com.jaltevik.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jaltevik.JaltevikApp;

import java.util.ArrayList;
import java.util.Set;

public class BuyServiceFinished extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dump the intent extras
        Bundle extras = intent.getExtras();
        Set<String> eks = extras.keySet();
        ArrayList<String> keys = new ArrayList<String>(eks);		
	    StringBuilder debugLogString = new StringBuilder();
	    debugLogString.append("com.skycash.BUY_SERVICE_FINISHED");
		// Each extra is read back by its key string; a null value would fail at toString().
		for (Object aK : keys) {
			debugLogString.append("\n");
			debugLogString.append(aK.toString());
			debugLogString.append(": ");
			debugLogString.append(extras.get(aK.toString()).toString());
		}
		
		JaltevikApp.logMessage("BuyServiceFinished onReceive " + debugLogString.toString());

        SharedPreferences prefs = context.getSharedPreferences("com.jaltevik_preferences", Context.MODE_PRIVATE);
        int sztTotal = prefs.getInt("skycash_szt", 0);
        float plnTotal = prefs.getFloat("skycash_pln", 0.0f);
        
		// The amount is normalised before parsing, e.g. "2,50 PLN" becomes "2,50 pln", then "2,50
		// ", then "2.50 ", then "2.50", giving 2.5f.
		float pln = Float.parseFloat(extras.getString("price").toLowerCase().replace("pln", "").replace(",", ".").trim());
        sztTotal += 1;
        plnTotal += pln;
        // Count and sum are written in two separate synchronous commits, so they are stored one
        // after the other rather than as one edit.
        prefs.edit().putInt("skycash_szt", sztTotal).commit();
        prefs.edit().putFloat("skycash_pln", plnTotal).commit();
    }
}
