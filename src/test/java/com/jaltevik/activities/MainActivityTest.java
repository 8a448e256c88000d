/*
 * Runs the main screen under Robolectric through the flows a user takes and checks what each
 * leaves behind in views, dialogs, default preferences, data files and database rows. The flows
 * are first start, loading and switching cities, tabs and search, picking a day and time, the
 * drawer, update checks, moving favourites to TR2, permissions, and the error paths. Each test
 * gets a new MainScreenRun in setUp and stops it in tearDown. The helpers read through run.main,
 * so a test must launch or start the activity before calling them. The rows helper flattens query
 * results into strings, so a database check reads like "2 LKW 0".
 */
package com.jaltevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;

import com.jaltevik.CityDataHandler;
import com.jaltevik.DateSliderDialog;
import com.jaltevik.JaltevikApp;
import com.jaltevik.MainScreenRun;
import com.jaltevik.R;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.TransportDatabase;
import com.jaltevik.groups.GroupListActivityv1;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.zenteno.android.aboutUs.AboutAppActivity;

/** The main screen's jobs, run from the start as a user runs them, against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every helper below. run.main is what dataFile, prefs and rows resolve against, so
     * these helpers only make sense once a test has launched or started the screen.
     */
    private MainScreenRun run;

    @Before
    public void setUp() throws Exception {
        run = new MainScreenRun();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs whether the test passed or failed, so every run is stopped before the next
        // setUp builds a new one.
        run.stop();
    }

    private File dataFile(String name) {
        // The name is concatenated straight onto the returned directory string, so "2.zip" lands
        // inside that directory only if the string ends in a separator.
        return new File(UtilsCommon.dataDir(run.main) + name);
    }

    private SharedPreferences prefs() {
        // These are the same default preferences the screen writes "miasto", "lastupdatecheck" and
        // the tab setting to, so the tests can read and seed them directly.
        return PreferenceManager.getDefaultSharedPreferences(run.main);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs raw SQL on the app's readable database and returns one string per row, so expected rows
     * can be written as literals in Arrays.asList.
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // The try-with-resources closes the cursor even when reading a column throws.
        try (Cursor c = TransportDatabase.getInstance(run.main).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Puts a single space before every column but the first, so columns 2, LKW and
                    // 0 become "2 LKW 0". A null column is appended by StringBuilder as the text
                    // "null".
                    row.append(i > 0 ? " " : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    // first start: the consent screen, the checks, the city list

    @Test
    public void refusingConsentClosesTheApp() {
        run.launch();
        run.answerConsent(false);
        // Refusing consent finishes the activity before the pager is ever built, so pager stays
        // null.
        assertTrue(run.main.isFinishing());
        assertNull(run.main.pager);
    }

    @Test
    public void firstStartFetchesTheCitiesAndMessagesAndOffersTheCities() {
        MainActivity main = run.started();
        // After the first start the pager rests on page 2.
        assertEquals(2, main.pager.getCurrentItem());
        // The row with _id 9999 is left out, so only rows that came from the fetched list are
        // compared. Each string is id, code and database version.
        assertEquals(Arrays.asList("2 LKW 0", "3 DBW 1"), rows("SELECT _id, kod, dbversion FROM miasto WHERE _id <> 9999 ORDER BY _id"));
        // All three fetched operator messages are still unread at this point.
        assertEquals(3, rows("SELECT _id FROM komunikaty WHERE przeczytano = 0").size());
        // The chooser is built from the Intent the main screen actually sent, so it sees the same
        // extras as in the real app.
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
                run.nextStarted(ChooseCityActivity.class)).setup().get();
        assertEquals(2, chooser.cityList.getCount());
        // The list is ordered by name, not by id: Dębowo (id 3) comes before Łąkowice (id 2).
        assertEquals("Dębowo", chooser.cities.get(0).getName());
        assertEquals("Łąkowice", chooser.cities.get(1).getName());
    }

    @Test
    public void unmountedStorageIsReportedAndClosesTheApp() {
        // The storage state must be set before launch, because the check runs during start-up
        // right after consent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        run.launch();
        run.answerConsent(true);
        assertNull(run.main.pager);
        // Only the neutral button of the storage dialog finishes the app; until then the pager has
        // not been built.
        run.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(run.main.isFinishing());
    }

    // the download and load of a city, switching city

    @Test
    public void tr1CityIsDownloadedImportedAndLoaded() {
        MainActivity main = run.loaded("Łąkowice");
        // Łąkowice is a TR1 city: its data stays as <id>.zip and is imported into the database,
        // which then reports init done for id 2.
        assertTrue(dataFile("2.zip").exists());
        assertTrue(TransportDatabase.getInstance(main).isInitDone(2));
        // Which model getCityModel returns tells the city's format: the transit data model for
        // TR1, the Tr2 model for TR2.
        assertSame(JaltevikApp.getTransitDataModel(), JaltevikApp.getCityModel());
        assertEquals(10, main.getStopList().adapter.getCount());
        assertEquals(4, main.getBusList().adapter.getCount());
        // Only one of the two route panels is visible, and which one follows the city's format.
        // The TR2 city below shows the reverse.
        assertEquals(View.VISIBLE, main.getTrackList().getVisibility());
        assertEquals(View.GONE, main.getTrackList2().getVisibility());
        assertEquals(4, main.pagerAdapter.getCount());

        // a stop starred on the stops tab is on the favourites tab
        assertEquals(View.VISIBLE, main.getFavList().emptyView.getVisibility());
        // getView with a null convertView builds a fresh row for stop 5. Clicking its star goes
        // through the adapter's own listener, which must update the favourites tab at once.
        main.getStopList().adapter.getView(5, null, main.getStopList().listView)
                .findViewById(R.id.stop_list_adapter2_tv_favorite).performClick();
        assertEquals(1, main.getFavList().adapter.getItemCount());
        assertEquals(View.GONE, main.getFavList().emptyView.getVisibility());
    }

    @Test
    public void tr2CityIsDownloadedUnpackedAndLoaded() {
        MainActivity main = run.loaded("Dębowo");
        // A TR2 download is kept as <code>.tr2 in the data directory, so no <id>.zip exists for id
        // 3.
        assertTrue(dataFile("DBW.tr2").exists());
        assertFalse(dataFile("3.zip").exists());
        assertSame(JaltevikApp.getTr2Model(), JaltevikApp.getCityModel());
        assertEquals(10, main.getStopList().adapter.getCount());
        assertEquals(8, main.getBusList().adapter.getCount());
        assertEquals(View.GONE, main.getTrackList().getVisibility());
        assertEquals(View.VISIBLE, main.getTrackList2().getVisibility());
        // Dębowo has the ticket tab
        assertEquals(5, main.pagerAdapter.getCount());
    }

    @Test
    public void switchingCityLoadsTheOtherAndBackFromItsFile() {
        MainActivity main = run.loaded("Łąkowice");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_change_city, 0);
        run.chooseCity("Dębowo");
        // The positive button confirms downloading Dębowo, which has no file yet.
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.waitLoaded("Dębowo");
        // The chosen city's id is stored under "miasto".
        assertEquals(3, prefs().getInt("miasto", 0));
        assertSame(JaltevikApp.getTr2Model(), JaltevikApp.getCityModel());

        main.navigationView.getMenu().performIdentifierAction(R.id.menu_change_city, 0);
        // Going back to Łąkowice needs no confirmation: its file is already there, so it is loaded
        // from disk.
        run.chooseCity("Łąkowice");
        run.waitLoaded("Łąkowice");
        assertSame(JaltevikApp.getTransitDataModel(), JaltevikApp.getCityModel());
        assertEquals(4, main.getBusList().adapter.getCount());
    }

    // the tabs, search, the time and day

    @Test
    public void laterStartsOpenTheChosenTabOrTheLastOne() throws Exception {
        run.started();
        // commit() writes synchronously, so the relaunch that follows reads the new setting.
        prefs().edit().putString(run.main.getString(R.string.prefs_tab_initial), "3").commit();
        assertEquals(3, run.relaunch().pager.getCurrentItem());

        // With this value the relaunch opens the tab last shown (1) rather than a fixed tab.
        prefs().edit().putString(run.main.getString(R.string.prefs_tab_initial), "10").commit();
        run.main.switchToTab(1);
        assertEquals(1, run.relaunch().pager.getCurrentItem());
    }

    @Test
    public void searchFiltersStopsOnTheStopsTabAndLinesOnTheLinesTab() {
        MainActivity main = run.loaded("Łąkowice");
        main.switchToTab(1);
        assertTrue(main.searchMenuItem.isVisible());
        // The surrounding spaces are ignored: " Ry " still matches only "Rynek".
        main.searchView.setQuery(" Ry ", false);
        assertEquals(1, main.getStopList().adapter.getCount());
        assertEquals("Rynek", main.getStopList().adapter.getItem(0));

        main.switchToTab(2);
        main.searchView.setQuery("2", false);
        // On the lines tab the same field filters lines, and "2" leaves two of the four.
        assertEquals(2, main.getBusList().adapter.getCount());

        // opening or closing the drawer builds the menu again with a new, empty field
        SearchView typedIn = main.searchView;
        // idle drains the main looper so the menu is rebuilt before the check. The new SearchView
        // replaces the one holding the typed text.
        main.invalidateOptionsMenu();
        MainScreenRun.idle();
        assertNotSame(typedIn, main.searchView);

        // leaving the search tabs clears their filters with the field
        main.switchToTab(0);
        assertFalse(main.searchMenuItem.isVisible());
        // Back on tab 0 the stops are unfiltered again (10), and the search item is hidden.
        assertEquals(10, main.getStopList().adapter.getCount());
        // Text reaching the listener while on tab 0 does not filter lines, so the line list stays
        // at 4.
        main.onQueryTextChange("x");
        assertEquals(4, main.getBusList().adapter.getCount());
    }

    @Test
    public void pickedDayAndTimeShowTheirDeparturesAndTheMinuteTickFollowsTheClock() {
        MainActivity main = run.loaded("Łąkowice");
        // Tapping the toolbar opens the DateSliderDialog, read back as the latest dialog shown.
        main.toolbar.performClick();
        DateSliderDialog slider = (DateSliderDialog) ShadowDialog.getLatestDialog();
        assertTrue(slider.isShowing());
        TimePicker picker = slider.findViewById(R.id.drawerTimepicker);
        picker.setHour(8);
        picker.setMinute(0);
        slider.findViewById(R.id.drawerBtnNiedziela).performClick();
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        MainScreenRun.idle();
        // A chosen day and time are shown as the toolbar subtitle. The departure check below
        // passes the summary as its message, so a failure shows what was listed.
        assertEquals("niedziela, godzina 8:00", String.valueOf(main.toolbar.getSubtitle()));
        CityDataHandler model = JaltevikApp.getCityModel();
        assertTrue(model.getDepartureSummary(0, 0), model.getDepartureSummary(0, 0).contains("8:45"));

        main.toolbar.performClick();
        slider = (DateSliderDialog) ShadowDialog.getLatestDialog();
        // Choosing the current time clears the subtitle.
        slider.findViewById(R.id.drawerBtnBiezace).performClick();
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        assertNull(main.toolbar.getSubtitle());
        // departures shown for another time follow the clock again at the next minute
        model.setTimeAndDayType(0, ConstJ.DNI.NIE);
        // The system sends ACTION_TIME_TICK every minute. Here it is sent by hand to reach the
        // screen's receiver.
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        MainScreenRun.idle();
        assertEquals(main.getDisplayState().getSelectedTime(), JaltevikApp.getTransitDataModel().minute);
        assertEquals(main.getDisplayState().getSelectedDay(), JaltevikApp.getTransitDataModel().dayType);
    }

    // the drawer

    @Test
    public void drawerOpensTheCityChooserSettingsGroupsTicketReminderAndAbout() {
        MainActivity main = run.loaded("Łąkowice");
        // items and screens are parallel arrays: each drawer entry must start the screen at the
        // same index, and in that order.
        int[] items = {R.id.menu_change_city, R.id.menu_settings, R.id.menu_stops_group, R.id.menu_ticket, R.id.menu_about_app};
        List<Class<? extends Activity>> screens = Arrays.asList(ChooseCityActivity.class, SettingsActivity.class,
                GroupListActivityv1.class, KalendarzActivity.class, AboutAppActivity.class);
        for (int i = 0; i < items.length; i++) {
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            run.nextStarted(screens.get(i));
        }
    }

    @Test
    public void databaseInfoDescribesTheCityAndDeletesIt() {
        MainActivity main = run.loaded("Łąkowice");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_about_db, 0);
        // The root view of one field is the whole dialog content, so the other fields can be read
        // from it.
        View info = run.dialog().findViewById(R.id.about_tv_city).getRootView();
        assertEquals("Miasto: Łąkowice", text(info, R.id.about_tv_city));
        assertTrue(text(info, R.id.about_tv_version), text(info, R.id.about_tv_version).startsWith("Wersja: T1LKW"));
        // Stops and lines as "stops / lines", matching the 10 and 4 in the lists.
        assertEquals("10 / 4", text(info, R.id.about_tv_stops));

        info.findViewById(R.id.about_tv_b_delete_db).performClick();
        // Confirming removes the zip, the imported data flag and the chosen city (stored as 0),
        // then opens the chooser.
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dataFile("2.zip").exists());
        assertFalse(TransportDatabase.getInstance(main).isInitDone(2));
        assertEquals(0, prefs().getInt("miasto", -1));
        run.nextStarted(ChooseCityActivity.class);
    }

    // the update check and the operator messages

    @Test
    public void updateCheckShowsTheUnreadMessagesThenTheLatestVersion() {
        MainActivity main = run.loaded("Łąkowice");
        main.onOptionsItemSelected(main.actualizationMenuItem);
        // While unread messages exist, the update check opens the messages screen instead of
        // checking versions, with a "scrollto" extra of 1.
        Intent shown = run.nextStarted(KomunikatyActivity.class);
        assertEquals(1, shown.getIntExtra("scrollto", -1));
        KomunikatyActivity messages = Robolectric.buildActivity(KomunikatyActivity.class, shown).setup().get();
        View root = messages.getWindow().getDecorView();
        assertEquals("Witamy", text(root, R.id.KomunikatyTitle));
        assertEquals("1/3", text(root, R.id.KomunikatyCounter));
        // Two Next taps reach the third message. Paging through all of them marks every one read.
        messages.findViewById(R.id.KomunikatyBtnNext).performClick();
        messages.findViewById(R.id.KomunikatyBtnNext).performClick();
        assertEquals("Abonament", text(root, R.id.KomunikatyTitle));
        assertEquals(0, rows("SELECT _id FROM komunikaty WHERE przeczytano = 0").size());

        // With nothing unread, the same menu item now reports that the data is the latest.
        main.onOptionsItemSelected(main.actualizationMenuItem);
        Dialog latest = run.dialog();
        assertEquals(main.getString(R.string.dialog_latest_version_message),
                text(latest.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void newerDataIsOfferedAndDownloaded() throws Exception {
        MainActivity main = run.loaded("Łąkowice");
        // Serves a city list in which only Łąkowice's version is raised, so the check finds newer
        // data for the loaded city.
        run.serve("miasta5.tsv", run.cityList().replace("Łąkowice\t2101151200", "Łąkowice\t2102011200"));
        main.onOptionsItemSelected(main.actualizationMenuItem);
        // The zip is deleted before confirming, so its presence afterwards proves the download
        // ran.
        dataFile("2.zip").delete();
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.waitLoaded("Łąkowice");
        assertTrue(dataFile("2.zip").exists());
        // The day of the check is stored as yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
                prefs().getString("lastupdatecheck", null));
    }

    @Test
    public void outdatedAppIsSentToTheStore() throws Exception {
        MainActivity main = run.loaded("Łąkowice");
        // Raising marketversion above 1 makes the app outdated, and the check offers the store
        // instead of data.
        run.serve("miasta5.tsv", run.cityList().replace("marketversion\t1", "marketversion\t2"));
        main.onOptionsItemSelected(main.actualizationMenuItem);
        run.press(DialogInterface.BUTTON_POSITIVE);
        Intent store = run.nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("http://play.google.com/store/apps/details?id=com.jaltevik", store.getDataString());
        // This path stores a fixed value rather than the day of the check.
        assertEquals("20000201", prefs().getString("lastupdatecheck", null));
    }

    @Test
    public void periodicCheckFlagsNewerDataOnTheToolbarWhoseTapDownloadsIt() throws Exception {
        run.loaded("Łąkowice");
        run.serve("miasta5.tsv", run.cityList().replace("Łąkowice\t2101151200", "Łąkowice\t2102011200"));
        // choosing the city left the check due
        MainActivity main = run.relaunch();
        run.waitLoaded("Łąkowice");
        assertTrue(main.dbUpdateAvailable);
        main.onOptionsItemSelected(main.actualizationMenuItem);
        // Tapping the flagged menu item downloads the data. waitFor polls until the flag clears.
        MainScreenRun.waitFor(() -> !main.dbUpdateAvailable);
        run.waitLoaded("Łąkowice");
        assertTrue(TransportDatabase.getInstance(main).isInitDone(2));
    }

    @Test
    public void periodicCheckOfAnOutdatedAppNotifiesAndTheNotificationAsks() throws Exception {
        run.loaded("Łąkowice");
        run.serve("miasta5.tsv", run.cityList().replace("marketversion\t1", "marketversion\t2"));
        // On relaunch the periodic check finds the newer marketversion and posts a notification
        // instead of a dialog.
        MainActivity main = run.relaunch();
        run.waitLoaded("Łąkowice");
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        String title = main.getString(R.string.notification_app_actualization_title);
        // A one-element array lets the lambda record the match, because a lambda can only capture
        // effectively final locals.
        Notification[] ours = new Notification[1];
        MainScreenRun.waitFor(() -> {
            // Scans every posted notification and keeps the one titled as the app update notice.
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    ours[0] = n;
                }
            }
            return ours[0] != null;
        });
        // The Intent saved in the notification's PendingIntent is handed to onNewIntent, as a tap
        // would deliver it. The screen must then ask with the outdated-app dialog.
        Intent tap = shadowOf(ours[0].contentIntent).getSavedIntent();
        main.onNewIntent(tap);
        assertEquals(main.getString(R.string.dialog_outdated_app_message), message(run.dialog()));
    }

    // the favourites, groups and widgets of a city whose timetable moved to TR2

    @Test
    public void favouritesGroupsAndWidgetsMoveToTheTr2Ids() {
        run.started();
        TransportDatabase db = TransportDatabase.getInstance(run.main);
        // Seeds old name-based rows for city 3 (a favourite line, stop and route, group 7 with one
        // stop, and widget 1) before Dębowo is first loaded.
        db.execute("INSERT INTO favlinia (nazwalinii, id_miasto) VALUES (?, 3)", new String[] {"1DworzecZajezdnia"});
        db.execute("INSERT INTO favprzystanek (nazwa, id_miasto) VALUES (?, 3)", new String[] {"Rynek"});
        db.execute("INSERT INTO favtrasy (id_miasto, rodzajskad, skad, rodzajdokad, dokad) VALUES (3, ?, ?, ?, ?)",
                new String[] {"PRZYSTANEK", "Dworzec", "PRZYSTANEK", "Szpital"});
        db.execute("INSERT INTO grupa (_id, nazwagrupy, id_miasto) VALUES (7, ?, 3)", new String[] {"Centrum"});
        db.execute("INSERT INTO elementgrupy (nazwaprzystanku, minuty, id_grupa) VALUES (?, 2, 7)", new String[] {"Rynek"});
        db.execute("INSERT INTO widgety (id_widget, id_miasto, plikLinii, nazwaPrzystanku) VALUES (1, 3, ?, ?)",
                new String[] {"1a", "Rynek"});
        // Choosing Dębowo and confirming loads it as TR2, which must rewrite these rows to TR2
        // ids.
        run.chooseCity("Dębowo");
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.waitLoaded("Dębowo");

        // Names become lasting ids: line "1DworzecZajezdnia" becomes 1001, and stop Rynek becomes
        // 102.
        assertEquals(Arrays.asList("1001"), rows("SELECT wiecznyid FROM favliniav2"));
        assertEquals(Arrays.asList("102"), rows("SELECT wiecznyid FROM favprzystanekv2"));
        // The route ends of kind "PRZYSTANEK" become kind 1, with Dworzec as 101 and Szpital as
        // 103.
        assertEquals(Arrays.asList("1 101 1 103"), rows("SELECT rodzajskad, skad, rodzajdokad, dokad FROM favtrasyv2"));
        assertEquals(Arrays.asList("102 2 7"), rows("SELECT idprzystanku, minuty, id_grupa FROM elementgrupyv2"));
        // Every old table must be empty after the move. The sum of row counts is 0 only if all
        // four are.
        assertEquals(0, rows("SELECT * FROM favlinia UNION ALL SELECT * FROM favprzystanek").size()
                + rows("SELECT * FROM favtrasy").size() + rows("SELECT * FROM elementgrupy").size());
        List<String> widget = rows("SELECT plikLinii, wiecznyidpatternu, wiecznyidprzystanku, nazwaLinii, linijkaRob FROM widgety");
        // The widget keeps its row but now carries pattern 1001 and stop 102. The row is shown as
        // the failure message.
        assertTrue(widget.get(0), widget.get(0).startsWith(" 1001 102 1 "));
        // The loaded model already sees the moved favourite line.
        assertEquals(1, JaltevikApp.getCityModel().getFavoriteLineCount());
    }

    // the notification permission, the interstitial, the map

    @Test
    public void notificationPermissionIsAskedFromTheSecondStartAndNotAgainByItsAnswer() throws Exception {
        run.started();
        // The first start asks for no permission. The request comes from the second start on.
        assertNull(shadowOf(run.main).getLastRequestedPermission());
        MainActivity main = run.relaunch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

        // refused: the snackbar, whose action asks again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        MainScreenRun.idle();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        // The snackbar's action makes a new request.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        // refused for good: Android answers at once from then on, and the answer asks no more
        asked = shadowOf(main).getLastRequestedPermission();
        // No rationale after a refusal means it was refused for good. The answer then neither asks
        // again nor shows the snackbar action path.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        MainScreenRun.idle();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void interstitialRequestNeverFillsSoNoneIsShown() {
        MainActivity main = run.loaded("Łąkowice");
        // Tapping the first stop opens its lines screen, which is where an interstitial would be
        // requested.
        main.getStopList().listView.performItemClick(null, 0, 0);
        run.nextStarted(StopLinesActivity.class);
        // Advancing the looper one second lets the ad request finish. Since it never fills,
        // interstitialAd stays null.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.interstitialAd);
    }

    @Test
    public void stopOnTheMapAndRouteEndsReachTheTr2Screens() {
        MainActivity main = run.loaded("Dębowo");
        // Index 1 is a position in the stop list. The map opens in mode 0 with that stop selected
        // and no track.
        SettingsLauncher.showOnMap(JaltevikApp.getCityModel(), 1);
        Intent map = run.nextStarted(MyMapActivity2.class);
        assertEquals(0, map.getIntExtra("mapmode", -1));
        String stop = (String) main.getStopList().adapter.getItem(1);
        assertEquals(stop, MyMapActivity2.selectedStop.getName());
        assertNull(MyMapActivity2.selectedTrack);

        // With true, the stop at index 1 goes into the route's from field on the TR2 route panel.
        SettingsLauncher.setRouteMarker(JaltevikApp.getCityModel(), 1, true);
        assertEquals(stop, main.getTrackList2().fromValue.getText().toString());
    }

    // error paths

    private String message(Dialog dialog) {
        // android.R.id.message is the message view of a platform AlertDialog, used here to read
        // any dialog's text.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void firstStartOfflineSaysSoAndCloses() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the first start find no connection, before anything is
        // fetched.
        shadowOf(network).setActiveNetworkInfo(null);
        run.launch();
        run.answerConsent(true);
        assertEquals(run.main.getString(R.string.dialog_check_actualization_message_1), message(run.dialog()));
        // The neutral button of the offline dialog closes the app.
        run.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(run.main.isFinishing());
    }

    @Test
    public void unreachableServerIsReported() {
        // Stopping the server before launch makes the first fetch fail. The error dialog appears
        // and no city rows are stored.
        run.server.stop();
        run.launch();
        run.answerConsent(true);
        assertEquals(run.main.getString(R.string.dialog_download_info_about_actualization_error_message),
                message(run.dialog()));
        assertTrue(rows("SELECT _id FROM miasto WHERE _id <> 9999").isEmpty());
    }

    @Test
    public void emptyCityListLeavesNothingToChoose() throws Exception {
        // An empty city list still opens the chooser, only with nothing in it.
        run.serve("miasta5.tsv", "");
        run.launch();
        run.answerConsent(true);
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class,
                run.nextStarted(ChooseCityActivity.class)).setup().get();
        assertEquals(0, chooser.cityList.getCount());
    }

    @Test
    public void downloadWithoutATimetableIsDroppedAndTheChooserOpensAgain() throws Exception {
        // Both download paths answer with null. The city is then dropped: no file, no init flag,
        // "miasto" back to 0, and the chooser opens again.
        run.serve("tr1", null);
        run.serve("tr1/2", null);
        run.started();
        run.chooseCity("Łąkowice");
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.nextStarted(ChooseCityActivity.class);
        assertFalse(dataFile("2.zip").exists());
        assertFalse(TransportDatabase.getInstance(run.main).isInitDone(2));
        assertEquals(0, prefs().getInt("miasto", -1));
    }

    @Test
    public void downloadTheServerHasNotIsReported() throws Exception {
        // With only the "tr1" path answering null, the download fails with the no-file error
        // formatted into the download error message.
        run.serve("tr1", null);
        run.started();
        run.chooseCity("Łąkowice");
        run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.format(run.main.getString(R.string.dialog_download_file_error_message),
                run.main.getString(R.string.error_info_no_file_to_download)), message(run.dialog()));
        // Pressing positive on the error dialog returns to the chooser.
        run.press(DialogInterface.BUTTON_POSITIVE);
        run.nextStarted(ChooseCityActivity.class);
    }

    @Test
    public void unreadableTimetableFileIsDeletedAndTheCityChosenAgain() throws Exception {
        run.loaded("Łąkowice");
        // Overwrites the downloaded zip with three bytes so it cannot be read on the next start.
        Files.write(dataFile("2.zip").toPath(), new byte[] {1, 2, 3});
        run.relaunch();
        // The neutral button on the resulting dialog deletes the file, resets "miasto" to 0 and
        // opens the chooser.
        run.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dataFile("2.zip").exists());
        assertEquals(0, prefs().getInt("miasto", -1));
        run.nextStarted(ChooseCityActivity.class);
    }
}
