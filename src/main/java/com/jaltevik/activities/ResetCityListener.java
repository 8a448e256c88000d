/*
 * Confirm button of the delete-database dialog: it closes the dialog, then resets the activity's
 * city and opens the chooser.
 */
package com.jaltevik.activities;

import android.content.DialogInterface;

public class ResetCityListener implements DialogInterface.OnClickListener  {
	public final MainActivity activity;

	public ResetCityListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		activity.resetCity();
	}
}
