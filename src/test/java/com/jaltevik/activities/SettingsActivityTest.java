/*
 * Opens the settings screen from the main screen's drawer, as a user would, and checks that each
 * row shows its value, saves it to the default shared preferences and reaches the running app.
 * Private helpers do a row's work: choose taps a row and picks an item by id from its popup menu,
 * and type fills in a row's text dialog and presses OK. Both idle the main looper and return the
 * row's subtitle read again. Other tests cover widget broadcasts, removing a widget by number and
 * saving a backup that is then restored.
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.TransportDatabase;
import com.jaltevik.widgets.TransAppWidgetProvider;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen's jobs, opened from the main screen's drawer as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Replaced in setUp and stopped in tearDown, so each test starts from a fresh main screen.
     */
    private MainScreenRun run;
    /**
     * Set by open; the helpers below read rows from this instance, so open must come first.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    private void open(String city) {
        MainActivity main = run.loaded(city);
        // Fires the drawer's settings item, which starts the settings screen; the next line builds
        // the screen from that intent.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        settings = Robolectric.buildActivity(SettingsActivity.class, run.nextStarted(SettingsActivity.class)).setup().get();
    }

    private SharedPreferences prefs() {
        // The default preferences of the main activity's package, the same ones the settings
        // screen writes.
        return PreferenceManager.getDefaultSharedPreferences(run.main);
    }

    /** The settings row of a subtitle (or of the check box). */
    private View row(int id) {
        // The click listener is on the row holding the subtitle, not on the subtitle itself.
        return (View) settings.findViewById(id).getParent();
    }

    /** The row's subtitle after a tap on the row and a tap on the item of its popup menu. */
    private String choose(int subtitleId, int itemId) {
        row(subtitleId).performClick();
        MainScreenRun.idle();
        // The popup is the latest window the application shows; its list of menu items is found
        // inside its content view.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by menu item id, not position, so the order of the menu's items does not
            // matter.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                MainScreenRun.idle();
                // Read after idling, so the subtitle's posted update is seen.
                return ((TextView) settings.findViewById(subtitleId)).getText().toString();
            }
        }
        // Throws when the popup has no item with that id, failing the test.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition tests instanceof each round, so a leaf view that is not a group
        // returns null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The row's subtitle after a tap on the row, the value typed into its dialog and OK. */
    private String type(int subtitleId, String value) {
        row(subtitleId).performClick();
        // The latest dialog is the row's input dialog; its text field has the id dialog_et.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_et)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenRun.idle();
        return ((TextView) settings.findViewById(subtitleId)).getText().toString();
    }

    private String[] array(int id) {
        return settings.getResources().getStringArray(id);
    }

    @Test
    public void popupRowsShowTheirValueSaveItAndTheAppFollowsIt() throws Exception {
        open("Dębowo");
        // Before any choice, update checking shows entry 2 of its array and the first tab entry 0.
        assertEquals(array(R.array.updatechecking)[2], ((TextView) settings.findViewById(R.id.tv_settings_updatecheck_subtitle)).getText().toString());
        assertEquals(array(R.array.inittabkeys)[0], ((TextView) settings.findViewById(R.id.tv_settings_tabinit_subtitle)).getText().toString());

        // Item 3 shows array entry 3 and saves the string "7" under "updatecheck".
        assertEquals(array(R.array.updatechecking)[3], choose(R.id.tv_settings_updatecheck_subtitle, R.id.action_settings_updatecheck_3));
        assertEquals("7", prefs().getString("updatecheck", null));
        assertEquals(settings.getString(R.string.prefs_summary_appinvert_off), choose(R.id.tv_settings_appinvert_subtitle, R.id.action_settings_appinvert_false));
        assertEquals(array(R.array.inittabkeys)[2], choose(R.id.tv_settings_tabinit_subtitle, R.id.action_settings_tabinit_lines));
        assertEquals(settings.getString(R.string.prefs_summary_linefilter_numeric_on), choose(R.id.tv_settings_linefilter_subtitle, R.id.action_settings_linefilter_true));
        assertTrue(prefs().getBoolean(settings.getString(R.string.prefs_linefilter_numeric), false));
        assertEquals(settings.getString(R.string.prefs_summary_underscore_off), choose(R.id.tv_settings_underscore_subtitle, R.id.action_settings_underscore_false));
        assertEquals(settings.getString(R.string.prefs_summary_trasypoboczne_off), choose(R.id.tv_settings_trasypoboczne_subtitle, R.id.action_settings_trasypoboczne_false));
        // Turning side routes off reaches the TR2 model at once, not only the stored preference.
        assertFalse(JaltevikApp.getTr2Model().sideRoutes);

        // rotation: not allowed locks the main screen upright, allowed again frees it
        row(R.id.cb_settings_orientation_change_allowed).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.main.getRequestedOrientation());
        row(R.id.cb_settings_orientation_change_allowed).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, run.main.getRequestedOrientation());

        // the screen opened again shows the saved values
        int[] subtitles = {R.id.tv_settings_updatecheck_subtitle, R.id.tv_settings_appinvert_subtitle, R.id.tv_settings_tabinit_subtitle,
                R.id.tv_settings_linefilter_subtitle, R.id.tv_settings_underscore_subtitle, R.id.tv_settings_trasypoboczne_subtitle};
        // A new screen built from the same intent reads the saved values and must show the same
        // subtitles.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().get();
        for (int id : subtitles) {
            assertEquals(((TextView) settings.findViewById(id)).getText().toString(), ((TextView) again.findViewById(id)).getText().toString());
        }

        // the next start: dark layouts, the lines tab, no underscores
        MainActivity main = run.relaunch();
        assertFalse(MainActivity.appInverted);
        assertEquals(2, main.pager.getCurrentItem());
        assertFalse(main.isUnderscoreEnabled());
    }

    @Test
    public void changeTimesAndDistanceAreTypedAndABlankOneIsRefused() {
        open("Łąkowice");
        // Each subtitle is the row's format string filled with the typed value.
        assertEquals(String.format(settings.getString(R.string.prefs_subtitle_czasprzesiadki), "5"), type(R.id.tv_settings_minczasprzesiadki_subtitle, "5"));
        assertEquals(String.format(settings.getString(R.string.prefs_subtitle_czasprzesiadki), "90"), type(R.id.tv_settings_maxczasprzesiadki_subtitle, "90"));
        assertEquals(String.format(settings.getString(R.string.prefs_subtitle_limitodleglosci), "1500"), type(R.id.tv_settings_limitodleglosci_subtitle, "1500"));
        assertEquals("5", prefs().getString(settings.getString(R.string.prefs_czasprzesiadki), null));
        assertEquals("90", prefs().getString(settings.getString(R.string.prefs_maxczasprzesiadki), null));
        assertEquals("1500", prefs().getString(settings.getString(R.string.prefs_limitodleglosci), null));

        // Blank input is refused: the subtitle keeps 5, a toast explains why and the stored value
        // stays "5".
        assertEquals(String.format(settings.getString(R.string.prefs_subtitle_czasprzesiadki), "5"), type(R.id.tv_settings_minczasprzesiadki_subtitle, "  "));
        assertEquals(settings.getString(R.string.toast_prefs_minczasprzesiadki), ShadowToast.getTextOfLatestToast());
        assertEquals("5", prefs().getString(settings.getString(R.string.prefs_czasprzesiadki), null));
    }

    @Test
    public void widgetsRedrawWithTheNewTransparencyAndInversion() {
        open("Dębowo");
        // before any choice, the widgets' own colours are named
        assertEquals(settings.getString(R.string.prefs_summary_widgetinvert_off),
                ((TextView) settings.findViewById(R.id.tv_settings_widgetinvert_subtitle)).getText().toString());
        List<String> seen = new ArrayList<>();
        // Registered on the application context for the "NotifyNewWidget" action, so it hears the
        // broadcast sent after each widget change.
        run.main.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the preferences at the moment of the broadcast; the defaults "0" and
                // true are used when a key is missing.
                seen.add(prefs().getString("widgettrans", "0") + " " + prefs().getBoolean("widgetinvert", true));
            }
        }, new IntentFilter("NotifyNewWidget"));
        // The 80 item shows entry 4 of the transparency array.
        assertEquals(array(R.array.wtransparecy)[4], choose(R.id.tv_settings_widgettrans_subtitle, R.id.action_settings_widgettrans_80));
        assertEquals(settings.getString(R.string.prefs_summary_widgetinvert_off), choose(R.id.tv_settings_widgetinvert_subtitle, R.id.action_settings_widgetinvert_false));
        // One broadcast per change, each sent after its value is saved: the first records
        // transparency 80, the second also the inversion just turned off.
        assertEquals(Arrays.asList("80 true", "80 false"), seen);
    }

    @Test
    public void brokenWidgetNumberIsBannedAndOneOutOfRangeRefused() {
        open("Dębowo");
        AppWidgetManager widgets = AppWidgetManager.getInstance(settings);
        // Two widgets, so number 2 is a valid one and 9 is out of range.
        int first = shadowOf(widgets).createWidget(TransAppWidgetProvider.class, R.layout.widget0_41);
        int second = shadowOf(widgets).createWidget(TransAppWidgetProvider.class, R.layout.widget0_41);
        ViewGroup rows = (ViewGroup) row(R.id.tv_settings_updatecheck_subtitle).getParent();
        // The broken-widgets row is the second-last row of the list holding the settings rows.
        View brokenWidgets = rows.getChildAt(rows.getChildCount() - 2);

        // "9" is tried first and refused; "2" then removes a widget.
        for (String number : new String[] {"9", "2"}) {
            brokenWidgets.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.delwidgetNrWidzeta)).setText(number);
            dialog.findViewById(R.id.delwidgetradioSmall).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreenRun.idle();
            if (number.equals("9")) {
                // The refusal toast is the prompt text with 8 appended, and both widgets remain.
                assertEquals(settings.getString(R.string.toast_del_widget_enter_number) + 8, ShadowToast.getTextOfLatestToast());
                assertEquals(Arrays.asList(first, second), asList(TransAppWidgetProviderCommon.getWidgetIds(settings, TransAppWidgetProvider.class)));
            }
        }
        // After number 2 only the first widget remains.
        assertEquals(Arrays.asList(first), asList(TransAppWidgetProviderCommon.getWidgetIds(settings, TransAppWidgetProvider.class)));
    }

    /**
     * Boxes each id, since Arrays.asList on an int[] gives a one-element list holding the array.
     */
    private static List<Integer> asList(int[] ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    @Test
    public void backupIsSavedAskedBeforeOverwritingAndRestored() throws Exception {
        open("Dębowo");
        File backup = new File(settings.backupPath);
        // Deleting the file first means the first save writes without asking to overwrite.
        backup.delete();
        // commit writes at once, so the backup taken next holds "40".
        prefs().edit().putString("widgettrans", "40").commit();
        TransportDatabase db = TransportDatabase.getInstance(settings);
        int group = db.insertGroup("Centrum", 3);
        ViewGroup rows = (ViewGroup) row(R.id.tv_settings_updatecheck_subtitle).getParent();
        // The backup row is the last row of the list holding the settings rows.
        View backupRow = rows.getChildAt(rows.getChildCount() - 1);

        backupRow.performClick();
        // Item 0 of the backup dialog saves; item 1, further down, restores.
        pickItem(0);
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(backup.exists());

        // a second save asks before the file is overwritten
        backupRow.performClick();
        pickItem(0);
        run.press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        // The overwrite question names the backup path.
        assertEquals(String.format(settings.getString(R.string.dialog_prefs_backup_file_exist_message), settings.backupPath),
                ((TextView) overwrite.findViewById(android.R.id.message)).getText().toString());
        run.press(DialogInterface.BUTTON_POSITIVE);

        // The value and the group are changed after the backup, so the restore shows up in both.
        prefs().edit().putString("widgettrans", "0").commit();
        db.deleteGroup(group);
        backupRow.performClick();
        pickItem(1);
        // Restoring asks twice; both are confirmed.
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("40", prefs().getString("widgettrans", null));
        // One "Centrum" group means the restore brought back the deleted group without a
        // duplicate.
        assertEquals(1, db.countGroupsByName("Centrum", 3));
        assertTrue(settings.isFinishing());
        // After a restore both the settings screen and the main screen finish.
        assertTrue(run.main.isFinishing());
    }

    private void pickItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        MainScreenRun.idle();
    }
}
