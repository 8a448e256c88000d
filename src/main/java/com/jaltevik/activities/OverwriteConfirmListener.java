/*
 * Positive-button handler for the overwrite prompt. Pressing Yes calls saveBackup on the owner's
 * activity with the owner's context, which replaces the existing backup file.
 */
package com.jaltevik.activities;

import android.content.DialogInterface;

public class OverwriteConfirmListener implements DialogInterface.OnClickListener{

    public final SaveBackupConfirmListener owner;

    public OverwriteConfirmListener(SaveBackupConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.saveBackup(owner.context);
    }
}
