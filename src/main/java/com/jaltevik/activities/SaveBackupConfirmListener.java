/*
 * Handles the Save press in the save-backup dialog. It checks whether a file already exists at
 * activity.backupPath. If one does, a Yes/No prompt appears and its Yes goes to
 * OverwriteConfirmListener; if not, saveBackup runs at once.
 */
package com.jaltevik.activities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.R;

import java.io.File;

// Asks before overwriting an existing backup file, otherwise saves right away
public class SaveBackupConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Both fields stay public because OverwriteConfirmListener reads them through its owner field
     * when Yes is pressed.
     */
    public final SettingsActivity activity;
    public final Context context;

    public SaveBackupConfirmListener(SettingsActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (new File(activity.backupPath).exists()) {
            // The message fills the format string with the backup path. No has a null listener, so
            // it only closes the prompt and nothing is written.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_prefs_backup_file_exist_title)
                    .setMessage(String.format(activity.getString(R.string.dialog_prefs_backup_file_exist_message), activity.backupPath))
                    .setPositiveButton(R.string.label_Yes, new OverwriteConfirmListener(this))
                    .setNegativeButton(R.string.label_No, null)
                    .show();
        }
        else activity.saveBackup(context);
    }
}
