/*
 * Runs the settings screen. onCreate fills each row's subtitle from the default SharedPreferences.
 * Each row's click handler opens a popup menu or a text dialog, writes the chosen value back,
 * updates that subtitle at once and, for some options, passes the change on to the main activity,
 * the route model or the home-screen widgets. Choice settings use pairs of parallel string arrays:
 * one holds display labels and the other holds stored values at the same positions. The screen
 * also saves and restores one backup file at a fixed path; saving passes through
 * SaveBackupConfirmListener and OverwriteConfirmListener before saveBackup writes the file.
 */
package com.jaltevik.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaltevik.R;
import com.jaltevik.ThemeHelper;
import com.jaltevik.TransportDatabase;
import com.jaltevik.JaltevikApp;
import com.jaltevik.BackupManager;
import com.jaltevik.ErrorLogger;
import com.jaltevik.FavoritesListModel;
import androidx.appcompat.widget.PopupMenu;
import com.jaltevik.widgets.TransAppWidgetProvider;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;
import com.jaltevik.widgets.TransAppWidgetProviderLarge;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Apart from onClickOrientationChangeAllowed, which refreshSubtitles attaches to the checkbox,
 * nothing in this class calls the public onClick* handlers.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * ButterKnife.bind fills these views in onCreate. Each shows the current value of one
     * preference under its row title.
     */
    @BindView(R.id.tv_settings_trasypoboczne_subtitle) TextView tvTrasyPoboczne;
    @BindView(R.id.tv_settings_tabinit_subtitle) TextView tvTabinitSubtitle;
    @BindView(R.id.cb_settings_orientation_change_allowed) CheckBox cbOrientationChangeAllowed;
    @BindView(R.id.tv_settings_linefilter_subtitle) TextView tvLineFilterSubtitle;
    @BindView(R.id.tv_settings_appinvert_subtitle) TextView tvAppInvertSubtitle;
    @BindView(R.id.tv_settings_underscore_subtitle) TextView tvUnderscoreSubtitle;
    @BindView(R.id.tv_settings_minczasprzesiadki_subtitle) TextView tvMinCzasPrzesiadkiSubtitle;
    @BindView(R.id.tv_settings_maxczasprzesiadki_subtitle) TextView tvMaxCzasPrzesiadkiSubtitle;
    @BindView(R.id.tv_settings_limitodleglosci_subtitle) TextView tvLimitOdleglosciSubtitle;
    @BindView(R.id.tv_settings_widgettrans_subtitle) TextView tvWidgetTransSubtitle;
    @BindView(R.id.tv_settings_widgetinvert_subtitle) TextView tvWidgetInvert;
    @BindView(R.id.tv_settings_updatecheck_subtitle) TextView tvUpdateCheckSubtitle;

    /**
     * After binding, onCreate assigns this again with findViewById for the same id, before it is
     * set as the action bar.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Holds the application's default preferences. It is null until onCreate, so neither
     * refreshSubtitles nor any handler may run before then.
     */
    public SharedPreferences prefs;
    /**
     * Holds the position in the update-check arrays chosen in the last popup. It starts at 0 and
     * keeps its previous value if the clicked item matches no case.
     */
    public int updateCheckIndex;
    /**
     * SaveBackupConfirmListener reads this to check whether a backup already exists, and
     * onClickKopiaUstawien reads it before offering a restore.
     */
    public String backupPath;

    public SettingsActivity(){
        // The path is built in the constructor from the external storage root. The file name ends
        // in BackupManager.BACKUP_VERSION, so each version number gets its own file and a restore
        // only finds a file saved under the same number.
        backupPath = Environment.getExternalStorageDirectory().getPath() + "/jaltevik.backupv"+BackupManager.BACKUP_VERSION;
    }

    /**
     * Asks for a widget number and size in a dialog, then passes both to deleteWidget.
     */
    public void onClickBrokenWidgets(View view) {
        LayoutInflater li = getLayoutInflater();
        View wDeleteAlertView = li.inflate(R.layout.delwidget, null, false);
        final EditText wDeleteUserInput = wDeleteAlertView.findViewById(R.id.delwidgetNrWidzeta);
        final RadioButton wDeleteSmallRadio = wDeleteAlertView.findViewById(R.id.delwidgetradioSmall);
        final RadioButton wDeleteLargeRadio = wDeleteAlertView.findViewById(R.id.delwidgetradioLarge);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_del_widget_widget_damaged)
                .setView(wDeleteAlertView)
                .setPositiveButton(R.string.label_del_widget_restore, (dialog1, which) -> {
                    // The raw text is passed on because deleteWidget trims it. If neither radio
                    // button is checked, OK closes the dialog and does nothing else.
                    if (wDeleteSmallRadio.isChecked()) deleteWidget(wDeleteUserInput.getText().toString(), true);
                    if (wDeleteLargeRadio.isChecked()) deleteWidget(wDeleteUserInput.getText().toString(), false);})
                .setNegativeButton(R.string.label_CANCEL, (dialog12, which) -> {})
                .show();

        // An AlertDialog only creates its buttons in show(), so the recolouring has to come after
        // show(); every dialog in this class follows this order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    /**
     * isSmall selects both the provider class and the highest valid number: 8 for small widgets, 4
     * for large ones.
     */
    public final void deleteWidget(String widgetNumber, boolean isSmall)
    {
        JaltevikApp.logMessage("DelWidget clicked " + widgetNumber);
        // Trimming first means " 3 " parses as 3 and input made only of spaces counts as empty.
        widgetNumber = widgetNumber.trim();
        int maxNumberOfWidgets;
        int widgetId;

        if(isSmall) maxNumberOfWidgets = 8; //small
        else maxNumberOfWidgets = 4; //large

        // Integer.parseInt throws for empty text, for text with non-digits and for numbers outside
        // int range. For example, "99999999999" ends up with widgetId 0 and is rejected below.
        try {
            widgetId = Integer.parseInt(widgetNumber);
        } catch (NumberFormatException e) {
            //Uzytkownik nie podał żadnej wartości
            if (widgetNumber.length() == 0) {
                // The toast text is followed by the upper bound, so for a large widget it ends in
                // "4". Returning here skips the range check below.
                Toast.makeText(this, getString(R.string.toast_del_widget_enter_number) + maxNumberOfWidgets, Toast.LENGTH_SHORT).show();
                return;
            }
            widgetId = 0;
        }

        // A non-numeric entry arrives here with widgetId = 0 and fails the range check. Valid IDs are
        // 1..maxNumberOfWidgets, e.g. "9" for a small widget is rejected and the toast ends in
        // "8".
        if (widgetNumber.length() == 0 || widgetId <= 0 || widgetId > maxNumberOfWidgets) {
            Toast.makeText(this, getString(R.string.toast_del_widget_enter_number) + maxNumberOfWidgets, Toast.LENGTH_SHORT).show();
        } else {
            // At this point widgetId is between 1 and the bound for the chosen size.
            JaltevikApp.logMessage("DelWidget clicked2 " + widgetId);
            Toast.makeText(this, String.format(getString(R.string.toast_del_widget_widget_number_removed), widgetId), Toast.LENGTH_LONG).show();
            // The number goes to banWidget together with the provider class that matches the
            // chosen size. notifyNewWidget is called only after the ban has been recorded.
            if(isSmall) TransAppWidgetProviderCommon.banWidget(SettingsActivity.this, widgetId, TransAppWidgetProvider.class);
            else TransAppWidgetProviderCommon.banWidget(SettingsActivity.this, widgetId, TransAppWidgetProviderLarge.class);
            TransAppWidgetProviderCommon.notifyNewWidget(this);
        }
    }

    /**
     * Reads every preference, using the same defaults the handlers use for the three numeric
     * settings, and writes the matching label into each subtitle. onCreate calls it once, after
     * prefs is assigned.
     */
    public final void refreshSubtitles()
    {
        //Przypisywanie listenerow
        cbOrientationChangeAllowed.setOnClickListener(v -> onClickOrientationChangeAllowed(v));

        //refresh
        String[] tableValues;
        String prefValue;
        int i;

        // The stored value is looked up by linear search in the values array, and the index found
        // then selects a label from the label array. Both arrays must therefore list their entries
        // in the same order.
        tableValues = getResources().getStringArray(R.array.updatecheckingvalues);
        prefValue = prefs.getString(getString(R.string.prefs_updatecheck), "3");

        for (i=0; i<tableValues.length; i++)
            if(prefValue.equals(tableValues[i]))
                break;

            // If the stored string matches no value, the loop ends with i equal to the array
            // length and the label at index 1 is shown instead. The default "3" is a stored value
            // to match, not an index.
            if (i==tableValues.length)	i=1;

        tvUpdateCheckSubtitle.setText(getResources().getStringArray(R.array.updatechecking)[i]);

        // The checkbox state comes from the stored preference, defaulting to allowed, not from the
        // layout.
        cbOrientationChangeAllowed.setChecked(prefs.getBoolean(getString(R.string.prefs_orientation_change_allowed), true));

        boolean appInvert = prefs.getBoolean(getString(R.string.prefs_appinvert), true);
        tvAppInvertSubtitle.setText(appInvert? R.string.prefs_summary_appinvert_on : R.string.prefs_summary_appinvert_off);

        // This uses the same reverse lookup as above on the tab arrays, but an unmatched value
        // falls back to index 0.
        tableValues = getResources().getStringArray(R.array.inittabvalues);
        prefValue = prefs.getString(getString(R.string.prefs_tab_initial), "0");

        for (i=0; i<tableValues.length; i++)
            if(prefValue.equals(tableValues[i]))
                break;

        if (i==tableValues.length)	i=0;

        tvTabinitSubtitle.setText(getResources().getStringArray(R.array.inittabkeys)[i]);

        boolean linefilterNumeric = prefs.getBoolean(getString(R.string.prefs_linefilter_numeric), false);
        tvLineFilterSubtitle.setText(linefilterNumeric? R.string.prefs_summary_linefilter_numeric_on : R.string.prefs_summary_linefilter_numeric_off);

        boolean underscore = prefs.getBoolean(getString(R.string.prefs_underscore), true);
        tvUnderscoreSubtitle.setText(underscore? R.string.prefs_summary_underscore_on : R.string.prefs_summary_underscore_off);

        boolean trasypoboczne = prefs.getBoolean(getString(R.string.prefs_trasypoboczne), true);
        tvTrasyPoboczne.setText(trasypoboczne ? R.string.prefs_summary_trasypoboczne_on : R.string.prefs_summary_trasypoboczne_off);

        // The stored strings go into the format strings unchanged. For example, the default "2"
        // fills the transfer-time placeholder with "2"; nothing is parsed as a number here.
        tvMinCzasPrzesiadkiSubtitle.setText(String.format(getString(R.string.prefs_subtitle_czasprzesiadki), prefs.getString(getString(R.string.prefs_czasprzesiadki),"2")));
        tvMaxCzasPrzesiadkiSubtitle.setText(String.format(getString(R.string.prefs_subtitle_czasprzesiadki), prefs.getString(getString(R.string.prefs_maxczasprzesiadki),"120")));
        tvLimitOdleglosciSubtitle.setText(String.format(getString(R.string.prefs_subtitle_limitodleglosci), prefs.getString(getString(R.string.prefs_limitodleglosci),"3000")));

        String [] wTransparencyValues = getResources().getStringArray(R.array.wtransparecyvalues);
        String wTrasparencyPrefValue = prefs.getString(getString(R.string.prefs_widgettrans), "0");
        // Starting at 0 means an unmatched transparency value shows the first label without
        // needing a separate check after the loop.
        int wTPrefIndex = 0;

        for(int n=0; n < wTransparencyValues.length; n++) {
            if (wTrasparencyPrefValue.equals(wTransparencyValues[n])) {
                wTPrefIndex = n;
                break;
            }
        }

        tvWidgetTransSubtitle.setText(getResources().getStringArray(R.array.wtransparecy)[wTPrefIndex]);

        // The widgets draw uninverted until the option is chosen, so that is what shows here.
        boolean widgetInvert =   prefs.getBoolean(getString(R.string.prefs_widgetinvert), false);
        tvWidgetInvert.setText(widgetInvert? R.string.prefs_summary_widgetinvert_on : R.string.prefs_summary_widgetinvert_off);
    }

    public void onClickUpdateCheck(View v) {
        TextView button = findViewById(R.id.tv_settings_updatecheck_title);
        // The popup is anchored to the row's title view, not to the view that was clicked.
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_updatecheck, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_settings_updatecheck_0:
                    updateCheckIndex = 0;
                    break;
                case R.id.action_settings_updatecheck_1:
                    updateCheckIndex = 1;
                    break;
                case R.id.action_settings_updatecheck_2:
                    updateCheckIndex = 2;
                    break;
                case R.id.action_settings_updatecheck_3:
                    updateCheckIndex = 3;
                    break;
                case R.id.action_settings_updatecheck_4:
                    updateCheckIndex = 4;
                    break;
            }

        // The label and the stored value are both taken at updateCheckIndex from their parallel
        // arrays, so the subtitle always matches what was saved.
        tvUpdateCheckSubtitle.setText(getResources().getStringArray(R.array.updatechecking)[updateCheckIndex]);
        prefs.edit().putString(getString(R.string.prefs_updatecheck),
            getResources().getStringArray(R.array.updatecheckingvalues)[updateCheckIndex]).apply();
            // The informational toast appears after every choice, including a choice that leaves
            // the value unchanged.
            Toast.makeText(getApplicationContext(), R.string.prefs_summary_updatecheck, Toast.LENGTH_LONG).show();

        // Returning true tells PopupMenu that the click was handled.
        return true;
        });
        popup.show();
    }

    public void onClickOrientationChangeAllowed(View v) {
        // The new state is the inverse of the stored preference, not whatever the checkbox shows.
        // Setting the checkbox from it right after keeps the box and the preference in step, even
        // though the click has already flipped the box.
        boolean orientationChangesAllowed = !prefs.getBoolean(getString(R.string.prefs_orientation_change_allowed), true);
        cbOrientationChangeAllowed.setChecked(orientationChangesAllowed);
        prefs.edit().putBoolean(getString(R.string.prefs_orientation_change_allowed), orientationChangesAllowed).apply();

        try {
            // The change is applied to the running main activity straight away: UNSPECIFIED lets
            // the system choose the orientation and PORTRAIT locks it. Any exception while
            // reaching that activity is ignored, so the saved preference still takes effect.
            if (orientationChangesAllowed)	MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            else MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {}

    }

    public void onClickAppInvert(View v)
    {
        TextView button = findViewById(R.id.tv_settings_appinvert_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_appinvert, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            // Any item other than the "false" entry turns the option on.
            boolean invert = true;

            switch (item.getItemId()) {
                case R.id.action_settings_appinvert_false: invert=false; break;
            }
            tvAppInvertSubtitle.setText(invert ? R.string.prefs_summary_appinvert_on : R.string.prefs_summary_appinvert_off);
            prefs.edit().putBoolean(getString(R.string.prefs_appinvert), invert).apply();
            // Only a toast follows. onCreate chooses its layout from MainActivity.appInverted
            // rather than from this preference, so this screen does not change here.
            Toast.makeText(getApplicationContext(), R.string.toast_appinvert_info, Toast.LENGTH_LONG).show();
            return true;
            });
        popup.show();
    }

    public void onClickTabInitial(View v)
    {
        TextView button = findViewById(R.id.tv_settings_tabinit_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_tabinit, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            // Index 0 covers every item not listed below. The chosen index selects both the label
            // and the stored value, and refreshSubtitles later maps the stored value back to the
            // same index; for example, choosing routes stores inittabvalues[3].
            int tabIndex = 0;

            switch (item.getItemId()) {
                case R.id.action_settings_tabinit_stops:
                    tabIndex = 1;
                    break;
                case R.id.action_settings_tabinit_lines:
                    tabIndex = 2;
                    break;
                case R.id.action_settings_tabinit_routes:
                    tabIndex = 3;
                    break;
                case R.id.action_settings_tabinit_lastopen:
                    tabIndex = 4;
                    break;
            }

        tvTabinitSubtitle.setText(getResources().getStringArray(R.array.inittabkeys)[tabIndex]);
        prefs.edit().putString(getString(R.string.prefs_tab_initial),
            getResources().getStringArray(R.array.inittabvalues)[tabIndex]).apply();

        return true;
        });
        popup.show();
    }

    public void onClickLineFilter(View v)
    {
        TextView button = findViewById(R.id.tv_settings_linefilter_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_linefilter, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            // As with the other on/off popups, only the "false" item turns filtering off.
            boolean filter = true;

            switch (item.getItemId()) {
                case R.id.action_settings_linefilter_false: filter=false; break;
            }

            tvLineFilterSubtitle.setText(filter ? R.string.prefs_summary_linefilter_numeric_on : R.string.prefs_summary_linefilter_numeric_off);
            prefs.edit().putBoolean(getString(R.string.prefs_linefilter_numeric), filter).apply();

            try {
                // apply() updates the in-memory preferences at once, so setFilterType already
                // reads the new value. Failures while reaching the bus list are ignored and the
                // preference stays saved.
                MainActivity.getInstance().getBusList().setFilterType(prefs);
            } catch (Exception e) {}

            return true;
            });
        popup.show();
    }

    public void onClickMinCzasPrzesiadki(View v)
    {
        // The three numeric settings share this pattern: the stored string is prefilled, the input
        // length is capped, and only emptiness is checked on OK.
        final String prefLabel = getString(R.string.prefs_czasprzesiadki);
        String labelValue =  prefs.getString(prefLabel,"2");
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_edittext, null, false);
        final EditText userInput = promptsView.findViewById(R.id.dialog_et);
        // Two characters allow values up to "99".
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        userInput.setText(labelValue);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prefs_dialog_title_minczasprzesiadki)
                .setView(promptsView)
                .setPositiveButton(R.string.label_OK, (dialog1, which) -> {
                    // Surrounding spaces are trimmed and the text is stored as a string, which is
                    // how refreshSubtitles reads it back. For example, " 5 " is saved and shown as
                    // "5".
                    String newValue = userInput.getText().toString().trim();
                    if(newValue.length()>0)
                    {
                        prefs.edit().putString(prefLabel, newValue).apply();
                        tvMinCzasPrzesiadkiSubtitle.setText(String.format(getString(R.string.prefs_subtitle_czasprzesiadki),newValue));
                    }
                    else
                    {
                        // Empty input leaves the previous value in place and only shows a toast.
                        Toast.makeText(getApplicationContext(), R.string.toast_prefs_minczasprzesiadki, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.label_CANCEL, (dialog13, which) -> {})
                .show();


        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public void onClickMaxCzasPrzesiadki(View v) {
        final String prefLabel = getString(R.string.prefs_maxczasprzesiadki);
        String labelValue =  prefs.getString(prefLabel,"120");
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_edittext, null, false);
        final EditText userInput = promptsView.findViewById(R.id.dialog_et);
        // Three characters allow values up to "999", matching the three-digit default of "120".
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        userInput.setText(labelValue);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prefs_dialog_title_maxczasprzesiadki)
                .setView(promptsView)
                .setPositiveButton(R.string.label_OK, (dialog1, which) -> {
                    String newValue = userInput.getText().toString().trim();
                    if(newValue.length()>0)
                    {
                        prefs.edit().putString(prefLabel, newValue).apply();
                        // The maximum uses the same subtitle format string as the minimum.
                        tvMaxCzasPrzesiadkiSubtitle.setText(String.format(getString(R.string.prefs_subtitle_czasprzesiadki),newValue));
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.toast_prefs_maxczasprzesiadki, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.label_CANCEL, (dialog13, which) -> {})
                .show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public void onClickLimitOdleglosci(View v) {
        final String prefLabel = getString(R.string.prefs_limitodleglosci);
        String labelValue =  prefs.getString(prefLabel,"3000");
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_edittext, null, false);
        final EditText userInput = promptsView.findViewById(R.id.dialog_et);
        // Five characters allow values up to "99999", for example the default "3000".
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        userInput.setText(labelValue);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.prefs_dialog_title_limitodleglosci)
                .setView(promptsView)
                .setPositiveButton(R.string.label_OK, (dialog1, which) -> {
                    // As in the other numeric dialogs, the value is trimmed and saved as a string
                    // only when it is non-empty.
                    String newValue = userInput.getText().toString().trim();
                    if(newValue.length()>0)
                    {
                        prefs.edit().putString(prefLabel, newValue).apply();
                        tvLimitOdleglosciSubtitle.setText(String.format(getString(R.string.prefs_subtitle_limitodleglosci),newValue));
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.toast_prefs_limitodleglosci, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.label_CANCEL, (dialog13, which) -> {})
                .show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public void onClickUnderscore(View v)
    {
        TextView button = findViewById(R.id.tv_settings_underscore_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_underscore, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            boolean underscore = true;

            switch (item.getItemId()) {
                case R.id.action_settings_underscore_false: underscore=false; break;
            }

            tvUnderscoreSubtitle.setText(underscore ? R.string.prefs_summary_underscore_on : R.string.prefs_summary_underscore_off);
            prefs.edit().putBoolean(getString(R.string.prefs_underscore), underscore).apply();

            // The main display is refreshed only when the option is turned on, and any failure
            // doing so is ignored. The restart toast appears in both cases.
            try { if(underscore) MainActivity.getInstance().refreshDisplay("onSharedPreferenceChanged underscore"); } catch (Exception e) {}
            Toast.makeText(getApplicationContext(), R.string.toast_prefs_restart_app, Toast.LENGTH_SHORT).show();
            return true;
        });
        popup.show();
    }

    public void onClickTrasypoboczne(View v)
    {
        TextView button = findViewById(R.id.tv_settings_trasypoboczne_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_trasypoboczne, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            boolean trasypoboczne = true;

            switch (item.getItemId()) {
                case R.id.action_settings_trasypoboczne_false: trasypoboczne=false; break;
            }

            tvTrasyPoboczne.setText(trasypoboczne ? R.string.prefs_summary_trasypoboczne_on : R.string.prefs_summary_trasypoboczne_off);
                prefs.edit().putBoolean(getString(R.string.prefs_trasypoboczne), trasypoboczne).apply();

                // The route model can be null, in which case only the preference changes.
                // Otherwise the new setting is applied to the live model at once.
                FavoritesListModel trListModel = JaltevikApp.getTr2Model();
                if(trListModel!= null)
                {
                    trListModel.setSideRoutes(trasypoboczne);
                }
            return true;
        });
        popup.show();
    }

    public void onClickWidgetTrans(View v)
    {
        TextView button = findViewById(R.id.tv_settings_widgettrans_title);
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_widgettrans, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            // Index 0 is kept for any item not listed, and the percentage items map to indexes 1
            // to 5 in both transparency arrays. refreshSubtitles reads the stored value back with
            // the same fallback to 0.
            int wbIndex = 0;

            switch (item.getItemId()) {
                case R.id.action_settings_widgettrans_20:
                    wbIndex = 1;
                    break;
                case R.id.action_settings_widgettrans_40:
                    wbIndex = 2;
                    break;
                case R.id.action_settings_widgettrans_60:
                    wbIndex = 3;
                    break;
                case R.id.action_settings_widgettrans_80:
                    wbIndex = 4;
                    break;
                case R.id.action_settings_widgettrans_100:
                    wbIndex = 5;
                    break;
            }

        tvWidgetTransSubtitle.setText(getResources().getStringArray(R.array.wtransparecy)[wbIndex]);
        prefs.edit().putString(getString(R.string.prefs_widgettrans),
            getResources().getStringArray(R.array.wtransparecyvalues)[wbIndex]).apply();
        // After the new value is saved, widgets are signalled through the same notifyNewWidget
        // call that deleteWidget uses.
        TransAppWidgetProviderCommon.notifyNewWidget(SettingsActivity.this);

                return true;
            });
        popup.show();
    }

    public void onClickWidgetInvert(View v)
    {
        TextView button = findViewById(R.id.tv_settings_widgetinvert_title);

        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.menu_popup_settings_widgetinvert, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            boolean invert = true;

            switch (item.getItemId()) {
                case R.id.action_settings_widgetinvert_false: invert=false; break;
            }

            tvWidgetInvert.setText(invert ? R.string.prefs_summary_widgetinvert_on : R.string.prefs_summary_widgetinvert_off);
            prefs.edit().putBoolean(getString(R.string.prefs_widgetinvert), invert).apply();

            // As with transparency, the preference is written before widgets are signalled, so
            // anything that reads prefs at that point sees the new value.
            TransAppWidgetProviderCommon.notifyNewWidget(SettingsActivity.this);
            return true;
        });
        popup.show();
    }

    /**
     * The dialog and everything after it use the given context. The Save button hands this
     * activity and the context to SaveBackupConfirmListener, which decides whether to ask about
     * overwriting first.
     */
    public final void showSaveBackupDialog(final Context context)
    {
        AlertDialog saveBackupAlertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_prefs_backup_save_title)
                .setMessage(R.string.dialog_prefs_backup_save_message)
                .setNegativeButton(R.string.label_GiveUp, null)
                .setPositiveButton(R.string.label_Save, new SaveBackupConfirmListener(SettingsActivity.this, context))
                .show();

        saveBackupAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        saveBackupAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public final void saveBackup(Context context)
    {
        try
        {
            BackupManager bm = new BackupManager();
            // The backup comes from the database instance for the given context and is written to
            // backupPath. The success dialog repeats that path to the user.
            bm.save(backupPath, context, TransportDatabase.getInstance(context));
            new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.label_Success))
                    .setMessage(String.format(getString(R.string.dialog_prefs_backup_save_success_message), backupPath))
                    .setPositiveButton(getString(R.string.label_OK),
                            null)
                    .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        }
        catch (JSONException | IOException ex)
        {
            JaltevikApp.logMessage(ex.getMessage());
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            ErrorLogger.logException(ex);
        }
    }

    public final void showRestoreBackupDialog(final Context context)
    {
        // Callers reach this only after onClickKopiaUstawien has confirmed that the backup file
        // exists.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.dialog_prefs_backup_read_title))
                .setMessage(getString(R.string.dialog_prefs_backup_read_message))
                .setNegativeButton(getString(R.string.label_GiveUp), null)
                .setPositiveButton(getString(R.string.label_Load), (dialog1, which) -> {
                    try
                    {
                        BackupManager bm = new BackupManager();
                        // The restore runs only when Load is pressed. A JSON or IO failure is
                        // reported the same way as in saveBackup and leaves both activities open.
                        bm.restore(backupPath, context, TransportDatabase.getInstance(context));
                        new AlertDialog.Builder(context)
                                .setTitle(getString(R.string.label_Success))
                                .setMessage(getString(R.string.dialog_prefs_backup_read_success_message))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.label_OK),
                                        (dialog2, which2) -> {
                                            SettingsActivity.this.finish();
                                            MainActivity.getInstance().finish();
                                        })
                                .show();
                    }
                    catch (JSONException | IOException ex)
                    {
                        JaltevikApp.logMessage(ex.getMessage());
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                        ErrorLogger.logException(ex);
                    }
                })
                .show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public void onClickKopiaUstawien(View v)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_prefs_backup)
                .setItems(new String[]{getString(R.string.label_prefs_save_file), getString(R.string.label_prefs_read_file)}, (dialog, which) -> {
                    if (which == 0) showSaveBackupDialog(this);
                    else
                    {
                        // A restore is offered only if the file exists. Otherwise an error dialog
                        // shows the label with the expected path appended.
                        if(new File(backupPath).exists()) showRestoreBackupDialog(this);
                        else
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(R.string.label_Error)
                                    .setMessage(getString(R.string.label_prefs_file_not_found)+backupPath)
                                    .show();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on the static flag MainActivity.appInverted, not on the app-invert
        // preference this screen edits.
        setContentView(MainActivity.appInverted ? R.layout.settings : R.layout.settings_dark);
        // Binding has to follow setContentView, because ButterKnife looks the annotated views up
        // in the content already set.
        ButterKnife.bind(this);
        ThemeHelper.applyTheme(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.menu_label_settings);

        // prefs must be assigned before refreshSubtitles, which reads it straight away and
        // attaches the checkbox listener that also uses it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        refreshSubtitles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The theme is applied again before the Up press finishes the activity. The item
                // is still passed to the superclass afterwards.
                ThemeHelper.applyTheme(this);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
