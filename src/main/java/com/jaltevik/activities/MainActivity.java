/*
 * Runs the app's main screen: after the consent step it checks storage and the database, builds
 * the drawer, toolbar and tab pager, then loads the saved city. Loading a city is a chain of
 * messageHandler messages. A city file is opened, or offered for download. A TR1 file gets a
 * one-time config import. The city's setup is then marked done, and a background task
 * (LoadTracksTask for TR1, LoadDbTask for TR2) fills the model before onDataLoaded refreshes every
 * list, moves old favorites and widget rows to TR2 ids, and scrolls to any target from the
 * launching intent. The current city id, the instance and the test-data flags are static and
 * shared with other classes. JaltevikApp holds the active city model, which is switched between
 * the TR1 and TR2 models whenever a city file is opened or a download URL is built. Update checks
 * compare stored market and data versions with the app and the loaded data, and answer with a
 * dialog, the menu icon or a notification.
 */
package com.jaltevik.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.ThemeHelper;
import com.jaltevik.buslist.NewBusList;
import com.jaltevik.DateSliderDialog;
import com.jaltevik.TransitDataModel;
import com.jaltevik.DebugLog;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.favlist.FavList;
import com.jaltevik.FileDownloadTask;
import com.jaltevik.PendingIntentFlags;
import com.jaltevik.LineFinder;
import com.jaltevik.ErrorLogger;
import com.jaltevik.DateSliderDialog.RefreshState;
import com.jaltevik.LineInfo;
import com.jaltevik.TransportDatabase;
import com.jaltevik.PatternInfo;
import androidx.core.app.NotificationCompat;
import com.jaltevik.DbFile;
import com.jaltevik.CityDataHandler;
import com.jaltevik.AppCallbacks;
import com.jaltevik.StoreFlavor;
import com.jaltevik.stoplist.StopList;
import pl.obsalix.msb.ads.AdsServicesBridge;
import com.jaltevik.NotificationPermissionHelper;
import com.jaltevik.tracks.NewTrackList;
import com.jaltevik.tracks.NewTrackList2;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.utils.TrackingEvent;
import com.jaltevik.views.SlidingTabLayout;
import com.jaltevik.MainPagerAdapter;
import com.jaltevik.Departure;
import com.jaltevik.LineTimetable;
import com.jaltevik.widgets.TransAppWidgetProvider;
import com.jaltevik.widgets.TransAppWidgetProviderCommon;
import com.jaltevik.widgets.TransAppWidgetProviderLarge;
import com.jaltevik.BusLine2;
import com.jaltevik.ActualizationInfoTask;
import com.jaltevik.StopListAdapter2;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.AppFlags;
import com.jaltevik.PageTransformer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.zip.ZipFile;

import pl.obsalix.rodo.RodoAppConnector;
import pl.zenteno.android.aboutUs.AboutAppActivity;
import pl.zenteno.android.smartpush.SmartPush;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, AppCallbacks,
		SearchView.OnQueryTextListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Message codes for messageHandler. Each code is tested by its own if, so a message runs only
	 * its branch, and the values only need to differ from each other.
	 */
	private static final class MSG {
		public static final int MSG_OZNACZ_MIASTO_GOTOWE = 2;
		public static final int MSG_WSZYSTKIE_KONFIGURACJE_ZACZYTANE = 1;
		public static final int MSG_ZACZYTAJ_MIASTO = 4;
		public static final int MSG_USTAW_NOWY_PLIK_MIASTA = 7;
		public static final int MSG_ZALADUJ_ISTNIEJACY_PLIK = 8;
		public static final int MSG_WYBIERZ_MIASTO = 9;
		public static final int MSG_SPRAWDZ_AKTUALIZACJE = 10;
		public static final int MSG_SET_PROGRESS = 11;
		public static final int MSG_BUSLIST_CLEAR_ALL = 12;
	}

	/**
	 * Base name of the test data files in the data directory. A test.zip or test.tr2 there
	 * switches startup to test mode with city id 9999.
	 */
	private static final String DB_TEST_NAME = "test";

	/**
	 * Id of the app-update notification; posting again with the same id replaces the earlier
	 * notice.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set in onCreate and cleared in onDestroy. Callers and tasks test it for null, so they skip
	 * their work once the activity is gone.
	 */
	public static MainActivity instance;

	/**
	 * 0 means no city is chosen and 9999 means the test data. Here only saveCity writes it, and it
	 * also keeps the preferences in step. onCreate resets it to 0 first.
	 */
	public static int cityId; // identyfikator aktualnie wczytanego miasta

	/**
	 * Random id kept in preferences under "uniqid" and sent as the uniq download parameter; it is
	 * -1 while a debugger is attached.
	 */
	public static int uniqueId;

	/**
	 * Set by checkTestFiles: testDataPresent when either test file exists, testTr2Present when the
	 * .tr2 one does. initApp clears both before it checks.
	 */
	public static boolean testDataPresent;
	public static boolean testTr2Present;

	/**
	 * Read from preferences in initApp: true picks the new_main layout and false picks main_dark.
	 */
	public static boolean appInverted = true;

	public ProgressDialog progressDialog;
	public MainPagerAdapter pagerAdapter;
	public ViewPager pager;
	public Toolbar toolbar;
	public ProgressBar progressBar;
	public DateSliderDialog timeSlider;
	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public ActionBarDrawerToggle drawerToggle;
	public SearchView searchView;
	public MenuItem searchMenuItem;
	public MenuItem actualizationMenuItem;
	public Typeface robotoTypeface;
	public AdManagerInterstitialAd interstitialAd;
	public AccessibilityManager accessibilityManager;

	/**
	 * Whether the toolbar progress bar should stay visible. The menu and search callbacks hide the
	 * bar whenever this is false.
	 */
	public boolean progressBarShowing = false;

	public SharedPreferences prefs = null;

	/**
	 * The day and time that departures are shown for. DateSliderDialog is built on it, and
	 * refreshDisplay copies it into the city model.
	 */
	public RefreshState displayState = new RefreshState();

	/**
	 * Handler on the main thread. The minute receiver is registered with it, so onReceive runs
	 * there.
	 */
	public final Handler mainHandler = new Handler();

	/**
	 * GPS stop coverage of the loaded city, read in onDataLoaded. WSP_0NONE makes checkGpsStops
	 * answer with a dialog and false.
	 */
	public UtilsCommon.WSP_COVERAGE coverage = UtilsCommon.WSP_COVERAGE.WSP_0NONE;

	/**
	 * Set when a city's setup is marked done or the TR2 data symbol changes. onDataLoaded then
	 * rewrites the widget rows once and clears it.
	 */
	public boolean widgetsNeedUpdate = false;

	/**
	 * Latest value passed to onProgress, read on the main thread by the MSG_SET_PROGRESS branch.
	 */
	public int progressValue = 0;

	/**
	 * The first back press sets it and shows a toast, and a second back press while it is still
	 * set finishes the activity. Any touch or other key clears it.
	 */
	public boolean backPending = false;

	/**
	 * When set, the next refreshPagerTabs rebuilds the adapter even if the tab set is unchanged.
	 * That call clears the flag again.
	 */
	public boolean forceReload = false;

	/**
	 * Scroll targets from the launching intent: a line file and a stop name for TR1 data, a
	 * pattern id and a stop id for TR2 data. null and -1 mean no target, and scrollIfNeeded clears
	 * each target once it has used it.
	 */
	public String pendingLineFile = null;
	public String pendingStopName = null;
	public int pendingPatternId = -1;
	public int pendingStopId = -1;

	/**
	 * True while onDataLoaded refreshes the screen. It is volatile, so a read from another thread
	 * sees the latest write.
	 */
	public volatile boolean dataLoading = false;

	/**
	 * Gates the unread-messages screen at the end of onDataLoaded. checkUpdatePeriod clears it
	 * when it starts a background check.
	 */
	public boolean checkUpdateOnStart = false;

	public boolean startupFlag = true;

	/**
	 * Set once an update for the city's data is known. The action bar then shows the new-update
	 * icon, and its action downloads at once instead of checking again.
	 */
	public boolean dbUpdateAvailable = false;

	/**
	 * Launches the consent screen from onCreate. It is registered as a field because androidx
	 * requires registerForActivityResult to be called before the activity is started.
	 */
	public final ActivityResultLauncher<Intent> rodoLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::onRodoResult
			);

	/**
	 * Handler() with no Looper binds to the thread that builds the activity, which is the main
	 * thread. Every branch, including the dialogs and view changes, therefore runs there, whatever
	 * thread sent the message.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Opens the city chooser. It is sent when no city is set, when a file was deleted, or
			// when the user declines a download.
			if(MSG.MSG_WYBIERZ_MIASTO == msg.what)
				chooseCity();

			// Continues with a city file that loadDatabaseFromFile has found and attached.
			if(MSG.MSG_ZALADUJ_ISTNIEJACY_PLIK == msg.what)
				loadExistingFile();

			// checkDbAvailability(false) shows a dialog for an app or data update. When nothing is
			// newer and no unread message opens, it shows the latest-version dialog.
			if(MSG.MSG_USTAW_NOWY_PLIK_MIASTA == msg.what)
				checkDbAvailability(false);

			// checkDbAvailability(true) reports an app update as a notification and a data update
			// only through the menu icon, and never shows the latest-version dialog.
			if(MSG.MSG_SPRAWDZ_AKTUALIZACJE == msg.what)
				checkDbAvailability(true);

			// Marks the city's one-time setup done in the database, which also flags the widgets
			// for a rewrite, then moves on to loading the data.
			if(MSG.MSG_OZNACZ_MIASTO_GOTOWE == msg.what) {
				JaltevikApp.logMessage("MSG_OZNACZ_MIASTO_GOTOWE ");
				setInitDone(getCityId(), true); // ustaw wczytanie biezacego pliku zakonczone
				messageHandler.sendEmptyMessage(MSG.MSG_WSZYSTKIE_KONFIGURACJE_ZACZYTANE);
			}

			// One-time setup for a newly opened city file. TR1 files go through the config import
			// under a progress dialog that cannot be cancelled. TR2 files and TR2 test data need
			// no import and are marked done at once.
			if(MSG.MSG_ZACZYTAJ_MIASTO == msg.what) {
				MainActivity mainActivity = getInstance();
				if (mainActivity != null) {
					if (!isTr2Mode() && !testTr2Present) {
						JaltevikApp.logMessage("MSG_ZACZYTAJ_MIASTO ");
						progressDialog = new ProgressDialog(mainActivity);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMessage(getString(R.string.progress_file_process));
						progressDialog.setCancelable(false);
						progressDialog.show();

						// The dialog is non-cancelable. Whatever dismisses it must follow this
						// call, because nothing in this branch closes it: the import's end does.
						DebugLog.runConfigLoad(new AppFlags() {
							@Override
							protected void onPostExecute(Boolean imported) {
								super.onPostExecute(imported);
								progressDialog.dismiss();
								if (imported) {
									messageHandler.sendEmptyMessage(MSG.MSG_OZNACZ_MIASTO_GOTOWE);
								} else {
									// A failed import goes to deleteCorruptFile, which removes the
									// current city's file, clears the saved city and reopens the
									// chooser.
									deleteCorruptFile(new File(UtilsCommon.dataDir(getApplicationContext()) + getCurrentCityFileName()));
								}
							}
						});
					} else {
						messageHandler.sendEmptyMessage(MSG.MSG_OZNACZ_MIASTO_GOTOWE);
					}
				}
			}

			// Setup is done: the tabs are rebuilt if the tab set changed, then the UI is cleared
			// and the city data loads in the background.
			if(MSG.MSG_WSZYSTKIE_KONFIGURACJE_ZACZYTANE == msg.what) {
				refreshPagerTabs();
				loadTracksAsync();
			}
			if (MSG.MSG_SET_PROGRESS == msg.what) {
				MainActivity mainActivity = getInstance();
				if (mainActivity != null) {
					// progressValue holds only the latest value from onProgress. If several
					// SET_PROGRESS messages are queued, each one shows whatever value is current
					// when it runs, not the value it was posted with.
					mainActivity.setProgress(mainActivity.progressValue);
				}
			}
			// Runs only once the layout holding the track list has been inflated.
			if (MSG.MSG_BUSLIST_CLEAR_ALL == msg.what && getTrackList() != null) {
				clearAllUi();
			}
		}
	};

	/**
	 * Registered in onResume for ACTION_TIME_TICK, which the system sends each minute, so the
	 * shown departures are recomputed for the new minute. Broadcasts that arrive with no instance
	 * set are ignored.
	 */
	public final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (instance != null) {

				//odśwież listę odjazdów i czasów
				if (intent == null) {
					refreshDisplay("mIntentReceiver intent null");
				} else {
					refreshDisplay("mIntentReceiver " + intent.getDataString());
				}
			}
		}
	};

	/**
	 * Notification permission request. The answer goes to onPermissionsResult.
	 */
	public ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			this::onPermissionsResult
	);

	private void closeOnUsbDialog(DialogInterface dialogInterface, int i) {
		finish();
	}

	private void closeOnUnavailableDialog(DialogInterface dialogInterface, int i) {
		finish();
	}

	/**
	 * Every tab gets the same color; position is not used.
	 */
	private int getTabColor(int position) {
		return getResources().getColor(R.color.material_darek_glowny1_wybrany_blekitny);
	}

	private void onChooseCityClicked(DialogInterface dialogInterface, int i) {
		messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO);
	}

	/**
	 * Runs once, posted from initApp. Test data comes first. Otherwise a saved city id of 0 starts
	 * the update check in its startup mode, whose offline dialog closes the app. Any other id
	 * opens that city's file, then checks whether a periodic update check is due.
	 */
	private void loadCityOnStart() {
		// jesli obecny plik testowy: wczytaj Test
		if (MainActivity.testDataPresent) {
			boolean tr2 = MainActivity.testTr2Present;
			// If both test files exist, the .tr2 one is used. forceTr2 then makes the TR2 model
			// load it, whatever isTr2City says for 9999.
			loadDatabaseFromFile(9999, DB_TEST_NAME, tr2 ? DB_TEST_NAME + ".tr2" : DB_TEST_NAME + ".zip", tr2);
		} else {

			saveCity(prefs.getInt("miasto", 0), prefs.getString("miastosymbol", ""));

			// wygeneruj komunikat jesli pierwszy raz w app
			if (MainActivity.getCityId() == 0) {
				checkActualization(true);
			} else  // jesli miasto wczesniej wybrane to wczytaj plik miasta
			{
				loadDatabaseForCity(MainActivity.getCityId(), getCityFileSymbol(),
						getCityFileName(MainActivity.getCityId(), getCityFileSymbol()));

				checkUpdatePeriod();
			}
		}
	}

	/**
	 * Consent given: startup continues. Refused or backed out: the activity closes.
	 */
	private void onRodoResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			initAfterRodo();
		} else {
			finish();
		}
	}

	private void onPermissionsResult(Map<String, Boolean> result) {
		// An answer asks no more by itself: a refusal that may still be explained gets the snackbar.
		if (Boolean.FALSE.equals(result.get(android.Manifest.permission.POST_NOTIFICATIONS))
				&& shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
			NotificationPermissionHelper.INSTANCE.showPermissionSnackbar(this, findViewById(R.id.snakbarContainer), permissionLauncher);
		}
	}

	/**
	 * Records today as the last check before downloading, so the periodic check counts from now.
	 */
	private void onUpdateDbConfirmed(DialogInterface dialogInterface, int i) {
		saveLastUpdateCheck();
		downloadCityData(getCityId(), getCityFileSymbol());
	}

	/**
	 * Resets the stored check date so the next start checks again. If no app can open the store
	 * link, the press does nothing more.
	 */
	private void onGoToMarketClicked(DialogInterface dialogInterface, int i) {
		try {
			resetUpdateCheck();
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setData(Uri.parse(getStoreUrl()));
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Returns false, so SearchView still runs its own close handling. The progress bar is hidden
	 * only when no load is showing it.
	 */
	private boolean onSearchClosed() {
		DebugLog.debug("MainActivity->", "searchView onCloseListener shouldProgressBarShowing=" + progressBarShowing);
		if (!progressBarShowing) {
			if (progressBar != null) {
				DebugLog.debug("MainActivity->", "searchView onCloseListener progressBar not null");
			}
			if (progressBar != null) progressBar.setVisibility(View.GONE);
		}
		return false;
	}

	private void onCheckActualizationClicked(View view) {
		checkActualization(false);
	}

	/**
	 * First tries the companion app by its explicit component, with the number in the "numer"
	 * extra. If that app is not installed, it opens the dialer with the number, encoding each '#'
	 * so the URI does not read it as a fragment: "*123#" becomes "tel:*123%23". Every start goes
	 * through getInstance(), so a live instance is needed.
	 */
	public static void callTicketNumber(final String numer) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(ComponentName.unflattenFromString("com.jaltevik.dzwonek/com.jaltevik.dzwonek.JaltevikDzwonek"));
			intent.putExtra("numer", numer);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			getInstance().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				String telNumber = "tel:" + numer.replace("#", Uri.encode("#"));
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
				getInstance().startActivity(intent);
				Toast.makeText(getInstance(), R.string.toast_call_ticket_info, Toast.LENGTH_LONG).show();
			} catch (ActivityNotFoundException e1) {
				Toast.makeText(getInstance(), R.string.toast_no_phone_call_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks for confirmation first. Delete runs ResetCityListener, which resets the current city
	 * and opens the chooser; Cancel only closes the dialog.
	 */
	private void onDeleteDbClicked(View view) {

		AlertDialog dialog = new AlertDialog.Builder(getInstance()).setTitle(R.string.about_db_delete_db_title)
				.setMessage(getString(R.string.about_db_delete_db_message))
				.setPositiveButton(getString(R.string.label_Delete), new ResetCityListener(this))
				.setNegativeButton(getString(R.string.label_Cancel), null)
				.show();


		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color
				.material_darek_glowny1_blekitny));

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color
				.material_darek_glowny1_blekitny));
	}

	/**
	 * Reached through showInterstitialAdDelayed, which schedules this only once an ad has loaded.
	 */
	private void showInterstitialAd() {
		interstitialAd.show(this);
	}

	/**
	 * Used by the offline dialog of checkActualization. It closes the activity only when the check
	 * came from the startup path with no city.
	 */
	private void finishIfRequired(boolean shouldFinish, DialogInterface dialogInterface, int i) {
		if (shouldFinish) finish();
	}

	public static MainActivity getInstance() {
		return instance;
	}

	public static int getCityId() {
		return cityId;
	}

	@Override
	public void onPageSelected(int i) {
		switchToTab(i);
	}

	/**
	 * Returns false, so setupSearch takes the show-as-action branch.
	 */
	public boolean shouldIconifySearch() {
		return false;
	}

	/**
	 * Rewrites each TR2 widget row of the current city from the TR2 model. The stop is found by
	 * its permanent id and the pattern by its permanent id. The row then gets the formatted
	 * departures for the PON, SOB and NIE day types, an empty notes field, and the line number and
	 * details. Rows whose stop or pattern is no longer found are deleted.
	 */
	public final void updateWidgetsTr2() {
		ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, wiecznyidpatternu, wiecznyidprzystanku FROM " +
				"widgety WHERE id_miasto=?", new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {
				int wiecznyidpatternu = res.getInt(1);
				int wiecznyidprzystanku = res.getInt(2);

				//pobieramy przystanek
				LineFinder lf = model.findFavoriteStopById(wiecznyidprzystanku);

				if (lf != null) {

					PatternInfo przejazd = lf.getTimetable(wiecznyidpatternu);

					if (przejazd != null) {
						// The order of the entries matches the UPDATE placeholders, with the row's
						// _id last for the WHERE clause.
						String[] pars = new String[7];
						pars[0] = przejazd.formatDepartures(ConstJ.DNI.PON, -1);
						pars[1] = przejazd.formatDepartures(ConstJ.DNI.SOB, -1);
						pars[2] = przejazd.formatDepartures(ConstJ.DNI.NIE, -1);

						pars[3] = "";

						LineInfo linia = przejazd.line;
						pars[4] = linia.number;
						pars[5] = linia.details;

						pars[6] = res.getString(0);

						db.execSQL("UPDATE widgety SET linijkaRob=?, linijkaSob=?, linijkaNie=?, " +
								"przypisy=?, nazwaLinii=?, kierunek=? WHERE _id=?", pars);

					} else {
						delSql.add("DELETE FROM widgety WHERE _id=" + res.getString(0));
					}
				} else {
					//remove entry
					delSql.add("DELETE FROM widgety WHERE _id=" + res.getString(0));
				}
			} while (res.moveToNext());
		}

		res.close();

		// The deletes are queued and run only after the cursor is closed, so no row is removed
		// while the cursor still walks the table.
		for (String ds : delSql) {
			db.execSQL(ds);
		}
	}

	/**
	 * AppCallbacks hook that lets model code write through the app database.
	 */
	@Override
	public void execSql(String sql, String[] args) {
		TransportDatabase.getInstance(this).execute(sql, args);
	}

	/**
	 * Opening the writable database is the test. On SQLiteException the user sees an error dialog
	 * whose only button closes the activity, and the false result makes initApp fall back to the
	 * empty layout.
	 */
	public final boolean checkDatabase() {
		try {
			TransportDatabase.getInstance(this).getWritableDatabase();
			return true;
		} catch (SQLiteException e) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_db_error_title))
					.setMessage(getString(R.string.dialog_db_error_message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(getString(R.string.label_close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show().getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources()
					.getColor(R.color.material_darek_glowny1_blekitny));
			return false;
		}
	}

	/**
	 * Used when a city file cannot be opened or imported. It removes the file, sets the saved city
	 * back to 0 and reopens the chooser, so the user can pick a city or download the file again.
	 */
	public void deleteCorruptFile(File plik) {

		JaltevikApp.logMessage("usunBlednyPlik " + plik);

		plik.delete();

		saveCity(0, "");

		messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO);
	}

	/**
	 * Returns an open cursor, which the caller must close.
	 */
	@Override
	public Cursor rawQuery(String sql, String[] args) {
		SQLiteDatabase db = TransportDatabase.getInstance(this).getReadableDatabase();
		return db.rawQuery(sql, args);
	}

	public final boolean isOrientationChangeAllowed() {
		return prefs.getBoolean(getString(R.string.prefs_orientation_change_allowed), true);
	}

	/**
	 * Czyści UI oraz wczytuje dane miasta w tle (TR1 lub TR2).
	 */
	public final void loadTracksAsync() {
		// Resets the model, the filters and the favorites first, so the lists do not keep the
		// previous city's data while the new data loads.
		clearAllUi();

		// TR1 data loads through LoadTracksTask. TR2 data, and TR2 test data, load through
		// LoadDbTask, which opens "<symbol>.tr2" from the data directory.
		if (!isTr2Mode() && !MainActivity.testTr2Present) {
			JaltevikApp.logMessage("WczytajTR1Async");
			DebugLog.runTr1Load(new LoadTracksTask());
		} else {
			JaltevikApp.logMessage("WczytajTR2Async");
			DebugLog.runTr2Load(new LoadDbTask(), getCityFileSymbol() + ".tr2");
		}
	}

	/**
	 * The route planner's ends were changed elsewhere (SettingsLauncher.setRouteMarker), or a
	 * search ended: the planner of the city's format reads them again.
	 */
	@Override
	public void onRefreshRequested() {

		if (isTr2Mode()) {
			getTrackList2().refresh();
		} else {
			getTrackList().refreshEndpoints();
		}
	}

	/**
	 * Uses the same JaltevikApp.isEnabledFor test as getCityFileName, so the chosen model and the
	 * file name agree for every id.
	 */
	public final boolean isTr2City(int cityId) {
		return JaltevikApp.isEnabledFor(this, cityId);
	}

	/**
	 * Cancels the running model task before opening the chooser.
	 */
	public void chooseCity() {
		JaltevikApp.logMessage("wybierzMiasto");

		JaltevikApp.getCityModel().cancelTask();

		Intent szukacz = new Intent(this, ChooseCityActivity.class);
		startActivity(szukacz);
	}

	@Override
	public void onStopsChanged() {
		StopList stopList = getStopList();
		if (stopList != null) {
			StopListAdapter2 adapter = stopList.adapter;
			if (adapter != null) {
				adapter.refresh();
			}

		}
	}

	/**
	 * True when the active city model is the TR2 model. The answer follows whichever call last
	 * switched the model, whether opening a city file or building a download URL.
	 */
	public final boolean isTr2Mode() {
		boolean tr2test = JaltevikApp.getCityModel().equals(JaltevikApp.getTr2Model());
		JaltevikApp.logMessage("isTR2AfterInit " + tr2test);
		return tr2test;
	}

	public void requestConfigLoad() {
		messageHandler.sendEmptyMessage(MSG.MSG_ZACZYTAJ_MIASTO);
	}

	public void loadCityDatabase(int cityId, String citySymbol) {
		loadDatabaseForCity(cityId, citySymbol, getCityFileName(cityId, citySymbol));
	}

	/**
	 * Second step after a file is attached. A city whose setup is not done gets the setup message
	 * first; otherwise loading starts at once.
	 */
	public void loadExistingFile() {
		JaltevikApp.logMessage("zaladujIstniejacyPlik");

		if(!TransportDatabase.getInstance(this).isInitDone(getCityId())) {
			JaltevikApp.logMessage("zaladujIstniejacyPlik->zaczytajKonfiguracje");
			requestConfigLoad();
		} else {
			// wczytaj dane do GUI
			JaltevikApp.logMessage("zaladujIstniejacyPlik->MSG_wczytajDaneDoGUI");
			messageHandler.sendEmptyMessage(MSG.MSG_WSZYSTKIE_KONFIGURACJE_ZACZYTANE);
		}
	}

	@Override
	public void onFavoritesChanged() {

		final FavList favList = getFavList();

		if (favList != null) {
			favList.updateEmptyState();
			favList.adapter.refresh();
		}
	}

	public void loadDatabaseForCity(int aCityId, String aCityFileSymbol, String aCityFileName) {
		loadDatabaseFromFile(aCityId, aCityFileSymbol, aCityFileName, false);
	}

	/**
	 * Picks the TR1 or TR2 model for the city. If the file exists, it attaches a TR1 zip to the
	 * TR1 model, saves the city and queues the load, and any failure there, such as an unreadable
	 * zip, offers to delete the file. A missing file asks to download it, except for test id 9999.
	 * Example: city 12 without TR2 and "12.zip" present gives the TR1 model, the zip opened, city
	 * 12 saved, then MSG_ZALADUJ_ISTNIEJACY_PLIK.
	 */
	public void loadDatabaseFromFile(int aCityId, String aCityFileSymbol, String aCityFileName,
									 boolean forceTr2) {

		JaltevikApp.logMessage("ladujBazeZPliku " + aCityFileName);

		File katalog = new File(UtilsCommon.dataDir(getApplicationContext()));

		// domyslnie tworzy folder na karcie
		if (!katalog.exists()) {
			katalog.mkdir();
		}

		boolean tr2 = isTr2City(aCityId);

		if (!tr2 && !forceTr2) {
			JaltevikApp.setCityModel(JaltevikApp.getTransitDataModel());
		} else {
			JaltevikApp.setCityModel(JaltevikApp.getTr2Model());
		}

		final File plik = new File(UtilsCommon.dataDir(getApplicationContext()) + aCityFileName);

		if (plik.exists()) {
			try {

				if (!tr2 && !forceTr2) {
					JaltevikApp.getTransitDataModel().setZipFile(new ZipFile(plik, ZipFile.OPEN_READ));
				}

				// The city is saved only after the zip has opened, so a damaged file leaves the
				// previous saved city in place until deleteCorruptFile clears it.
				saveCity(aCityId, aCityFileSymbol);

				messageHandler.sendEmptyMessage(MSG.MSG_ZALADUJ_ISTNIEJACY_PLIK);

			} catch (Exception e) {
				// problem z plikiem..usun taki plik i otworz ponownie
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(getString(R.string
						.dialog_file_problem_title));
				builder.setMessage(getString(R.string
						.dialog_file_problem_message));
				builder.setCancelable(false);
				builder.setNeutralButton(getString(R.string.label_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCorruptFile(plik);
					}
				});

				builder.show().getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor
						(R.color.material_darek_glowny1_blekitny));
			}
		} else {
			// The test id has no download, so a missing test file leaves the screen as it is.
			if (aCityId != 9999) {

				AlertDialog dialog =
						new AlertDialog.Builder(this)
								.setTitle(getString(R.string.dialog_download_db_title))
								.setMessage(getString(R.string.dialog_download_db_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.label_Yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												startDownloadIfOnline(aCityId, aCityFileSymbol);
											}
										})
								.setNegativeButton(getString(R.string.label_No),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO);
											}
										})
								.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));

				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));
			}
		}
	}

	/**
	 * Runs on the main thread at the end of either load task. With an instance present, it
	 * refreshes every list, the favorites, the route planner and the shown time, and reads the GPS
	 * coverage. When the TR2 model is active, it moves TR1-era favorites and widget rows to TR2
	 * ids. It rewrites the widgets if they are flagged, then shows the planner that fits the data.
	 * The progress bar is hidden whether or not an instance exists.
	 */
	public final void onDataLoaded(MainActivity mainActivity) {

		dataLoading = true;

		JaltevikApp.logMessage("daneDoGuiWczytano runnable start");

		if (MainActivity.instance != null) {

			// Fills the window's progress indicator; 10000 is its maximum.
			mainActivity.setProgress(10000);

			//od razu od nowa zaladuj liste przystankow
			mainActivity.onStopsChanged();
			mainActivity.onLinesChanged();
			refreshDisplay("PostWczytaj");

			JaltevikApp.getCityModel().loadGroups();
			JaltevikApp.getCityModel().refreshAll(); //odswiez liste ulubionych
			onFavoritesChanged();

			JaltevikApp.logMessage("daneDoGuiWczytano runnable start 2");

			if (JaltevikApp.getCityModel().equals(JaltevikApp.getTr2Model())) {
				try {
					getTrackList2().refresh();
				} catch (Exception ignored) {	}
			}

			JaltevikApp.logMessage("daneDoGuiWczytano runnable start 3");

			if (getTrackList() != null) {
				getTrackList().refreshEndpoints();
			}

			//sprawdz dostępność usług GPS
			coverage = TransportDatabase.getInstance(mainActivity).getGpsCoverage(getCityId());

			JaltevikApp.logMessage("daneDoGuiWczytano runnable semiend");

			// jesli wybrano ekran i linie, to przewin do tej linii
			scrollIfNeeded();

			// migruj Tr1 do Tr2
			if (JaltevikApp.getCityModel().equals(JaltevikApp.getTr2Model())) {
				updateWidgetsLines();
				migrateGroupElements();
				migrateFavStops();
				migrateFavLines();
				migrateFavRoutes();
				JaltevikApp.getCityModel().refreshAll();
			}

			if (widgetsNeedUpdate) {
				widgetsNeedUpdate = false;
				updateWidgets();
			}

			loadMapPosition();

			TransAppWidgetProviderCommon.notifyNewWidget(mainActivity);

			refreshTitle();

			dataLoading = false;

			// Shows the TR1 planner for TR1 data and the TR2 planner otherwise.
			showTrackList(!isTr2Mode());

			if (checkUpdateOnStart) {
				showMessagesIfNeeded();
			}

			scrollIfNeeded();
		}

		JaltevikApp.logMessage("daneDoGuiWczytano runnable end");

		if (progressBar != null) progressBar.setVisibility(View.GONE);
		progressBarShowing = false;
	}

	/**
	 * Store page address, chosen by StoreFlavor, that the app-update dialog opens.
	 */
	public final String getStoreUrl() {
		if (StoreFlavor.INSTANCE.isGooglePlay()) {
			return "http://play.google.com/store/apps/details?id=com.jaltevik";
		} else {
			return "https://appgallery.cloud.huawei.com/ag/n/app/APPGALLERY_APP_ID";
		}
	}

	/**
	 * MEDIA_SHARED means the storage is exported over USB. Any other state except MEDIA_MOUNTED is
	 * reported as unavailable. Both dialogs close the activity from their button, and false makes
	 * initApp use the empty layout.
	 */
	public boolean checkSdCardMounted() {

		String title = getString(R.string.dialog_sdcard_mount_problem_title);
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_SHARED)) {
			JaltevikApp.logMessage("SD card in USB mode");
			new AlertDialog.Builder(this)
					.setTitle(title).setMessage(getString(R
					.string.dialog_sdcard_mount_problem_message_as_usb)).setIcon(android.R.drawable
					.ic_dialog_alert).setNeutralButton(getString(R.string.label_close), this::closeOnUsbDialog).show()
					.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color
					.material_darek_glowny1_blekitny));
			return false;
		} else {
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				JaltevikApp.logMessage("SD card not available");
				new AlertDialog.Builder(this)
						.setTitle(title).setMessage(getString(R
						.string.dialog_sdcard_mount_problem_message_not_available)).setIcon(android.R
						.drawable.ic_dialog_alert).setNeutralButton(getString(R.string.label_close), this::closeOnUnavailableDialog)
						.show().getButton(AlertDialog.BUTTON_NEUTRAL)
						.setTextColor
								(getResources().getColor(R.color.material_darek_glowny1_blekitny));
				return false;
			}
		}

		return true;
	}

	/**
	 * With coverage WSP_0NONE, shows an information dialog and returns false; otherwise returns
	 * true with no dialog.
	 */
	public boolean checkGpsStops(boolean showMessage) {
		if (coverage == UtilsCommon.WSP_COVERAGE.WSP_0NONE) {
			new AlertDialog.Builder(MainActivity
					.getInstance()).setTitle(getString(R.string.map_no_gps_stops_title)).setMessage(getString
					(R.string.map_no_gps_stops_message)).setNeutralButton(getString(R.string.label_OK),
					null).show().getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor
					(R.color.material_darek_glowny1_blekitny));
			return false;
		}
		return true;
	}

	public boolean hasGpsCoverage() {
		return coverage != UtilsCommon.WSP_COVERAGE.WSP_0NONE;
	}

	/**
	 * Moves the current city's group elements from stop names to TR2 permanent stop ids. Each
	 * element whose name the TR2 model knows is added again by id with its minutes, and its old
	 * row, matched by name and group, is queued for deletion. Names the model does not know keep
	 * their old rows. sqlEscapeString quotes the name, so a stop name with an apostrophe still
	 * gives valid SQL.
	 */
	public final void migrateGroupElements() {
		final ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();

		final Cursor res = db.rawQuery("SELECT e.id_grupa as id_grupa, " +
				"e.nazwaprzystanku as idprzystanku, " +
				"e.minuty as minuty FROM grupa g, elementgrupy e WHERE e.id_grupa = g._id AND g" +
				".id_miasto = ?", new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {

				final int id_grupa = res.getInt(0);
				final String nazwa = res.getString(1);
				final int minuty = res.getInt(2);

				LineFinder lf = model.findFavoriteStopByName(nazwa);

				if (lf != null) {
					model.addGroupElement(id_grupa, lf.getPermanentId(), minuty, true);

					delSql.add("DELETE FROM elementgrupy WHERE nazwaprzystanku=" + DatabaseUtils.sqlEscapeString(nazwa) + " AND" +
							" id_grupa=" + id_grupa);

				}
			} while (res.moveToNext());

			// The groups are reloaded once, after all elements are added, and only when the query
			// returned rows.
			JaltevikApp.getCityModel().loadGroups();
		}

		res.close();

		for (String ds : delSql) {
			db.execSQL(ds);
		}
	}

	/**
	 * Creates and removes a temp file in the files directory as a write test. If that file is
	 * already there, the test is skipped and true is returned. An IOException is logged and shows
	 * a dialog that closes the activity.
	 */
	public boolean checkStorageWritable() {
		File nf = new File(UtilsCommon.filesDir(getApplicationContext()).getAbsolutePath() +
				"/jaltevik.tempfile");

		if (!nf.exists()) {
			try {
				nf.createNewFile();
				nf.delete();
			} catch (IOException e) {
				ErrorLogger.logException(e);
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.dialog_sdcard_error_title)).setMessage(getString(R.string
						.dialog_sdcard_error_message)).setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(getString(R.string.label_close), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show().getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources()
						.getColor(R
								.color.material_darek_glowny1_blekitny));
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves favorite lines found by name into favliniav2 under the line's permanent id. Rows whose
	 * name is not found stay in favlinia.
	 */
	public final void migrateFavLines() {
		final ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, nazwalinii FROM favlinia WHERE id_miasto=?",
				new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {

				int rekid = res.getInt(0);

				LineInfo l2 = model.findLineByName(res.getString(1));
				if (l2 != null) {

					int nowyid = l2.permanentId;

					//usuń stary wpis
					delSql.add("DELETE FROM favlinia WHERE _id=" + rekid);

					//dodaj do nowej bazy
					delSql.add("INSERT INTO favliniav2 (wiecznyid, id_miasto) VALUES (" + nowyid
							+ ", " + getCityId() + ")");
				}
			} while (res.moveToNext());
		}

		res.close();

		for (String ds : delSql) {
			db.execSQL(ds);
		}
	}

	/**
	 * Skipped on the first start, because the flag is written false right after, so the permission
	 * check runs from the second start on.
	 */
	public final void checkNotificationPermissions() {
		ErrorLogger.log("checkNotificationPermissions");

		boolean firstStart = prefs.getBoolean("PREF_IS_FIRST_START", true);
		if (!firstStart) {
			NotificationPermissionHelper.INSTANCE.checkNotificationPermission(
					findViewById(R.id.snakbarContainer), this, permissionLauncher);
		}
		prefs.edit().putBoolean("PREF_IS_FIRST_START", false).apply();
	}

	/**
	 * Favorite stops found by name get a favprzystanekv2 row with their permanent id and lose
	 * their old row; stops not found stay as they are.
	 */
	public final void migrateFavStops() {
		final ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, " + "nazwa FROM favprzystanek WHERE id_miasto =" +
				" ?", new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {

				int rekid = res.getInt(0);

				LineFinder lf = model.findFavoriteStopByName(res.getString(1));
				if (lf != null) {

					//dodaj do nowej bazy
					delSql.add("INSERT INTO favprzystanekv2 (wiecznyid, id_miasto) VALUES (" +
							lf.getPermanentId() + ", " + getCityId() + ")");

					delSql.add("DELETE FROM favprzystanek WHERE _id=" + rekid);
				}
			} while (res.moveToNext());
		}

		res.close();

		for (String ds : delSql) {
			db.execSQL(ds);
		}
	}

	/**
	 * Odczytuje z extras linię lub przystanek, do którego należy przewinąć listę.
	 * @param extras Bundle z danymi
	 */
	public final void readIntentExtras(Bundle extras) {
		// Only keys that are present are copied, so a target set earlier stays when the new extras
		// lack its key.
		if (extras.containsKey("nazwaPlikuLinii")) {
			this.pendingLineFile = extras.getString("nazwaPlikuLinii");
		}

		if (extras.containsKey("wiecznyIdPatternu")) {
			this.pendingPatternId = extras.getInt("wiecznyIdPatternu");
		}

		if (extras.containsKey("nazwaPrzystanku")) {
			this.pendingStopName = extras.getString("nazwaPrzystanku");
		}

		if (extras.containsKey("wiecznyIDPrzystanku")) {
			this.pendingStopId = extras.getInt("wiecznyIDPrzystanku");
		}

	}

	/**
	 * A favorite route is moved only when both ends are of kind PRZYSTANEK and both stop names are
	 * found. The new row stores kind 1 for each end, with the stops' permanent ids. Routes with
	 * any other kind of end, or an unknown stop, stay in favtrasy.
	 */
	public final void migrateFavRoutes() {
		final ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, rodzajskad, skad, rodzajdokad, dokad FROM " +
				"favtrasy WHERE id_miasto = ?", new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {

				int rekid = res.getInt(0);

				final String rodzajskad = res.getString(1);
				final String skad = res.getString(2);
				final String rodzajdokad = res.getString(3);
				final String dokad = res.getString(4);

				LineFinder lf = model.findFavoriteStopByName(skad);
				LineFinder lf2 = model.findFavoriteStopByName(dokad);

				if (rodzajskad.equals("PRZYSTANEK") && rodzajdokad.equals("PRZYSTANEK") && (lf !=
						null) && (lf2 != null)) {

					//dodaj do nowej bazy
					delSql.add("INSERT INTO favtrasyv2 (rodzajskad, skad, rodzajdokad, " +
							"dokad, id_miasto) VALUES (1, " + lf.getPermanentId() + ", 1, " + lf2.getPermanentId()
							+ ", " + getCityId() + ")");

					delSql.add("DELETE FROM favtrasy WHERE _id=" + rekid);
				}
			} while (res.moveToNext());
		}

		res.close();

		for (String ds : delSql) {
			db.execSQL(ds);
		}
	}

	@Override
	public void deleteCityFile(int reqCityId) {
		// The path comes from the city saved in preferences, through getCurrentCityFileName.
		String path = UtilsCommon.dataDir(getApplicationContext()) + getCurrentCityFileName();
		new File(path).delete();
	}

	/**
	 * Looks for the test files in the data directory. When either is found, it saves the test city
	 * (9999, "TST"), so startup loads the test data.
	 */
	public void checkTestFiles() {

		final File plik = new File(UtilsCommon.dataDir(getApplicationContext()) + DB_TEST_NAME +
				".zip");
		final File plik2 = new File(UtilsCommon.dataDir(getApplicationContext()) + DB_TEST_NAME +
				".tr2");

		if (plik.exists() || plik2.exists()) {
			MainActivity.testDataPresent = true;

			if (plik2.exists()) {
				MainActivity.testTr2Present = true;
			}

			saveCity(9999, "TST");
		}
	}

	/**
	 * Converts widget rows that still name a line file and a stop name. When the TR2 model finds
	 * both, the row gets their permanent ids and an empty line file, so the query's filter skips
	 * it on later runs. When either is missing, the row is deleted after the cursor is closed.
	 */
	public final void updateWidgetsLines() {
		ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, plikLinii, nazwaPrzystanku FROM widgety WHERE " +
				"pliklinii IS NOT NULL AND pliklinii <> '' AND id_miasto=?", new String[]{String
				.valueOf(getCityId())});

		if (res.moveToFirst()) {
			final FavoritesListModel model = JaltevikApp.getTr2Model();

			do {

				String plikLinii = res.getString(1);
				String nazwaPrzystanku = res.getString(2);

				LineInfo l2 = model.findLineByCode(plikLinii);
				LineFinder lf = model.findFavoriteStopByName(nazwaPrzystanku);

				if((l2 != null) && (lf != null)) {

					int wiecznyidpatternu = l2.permanentId;
					int wiecznyidprzystanku = lf.getPermanentId();

					//usuń plik linii
					db.execSQL("UPDATE widgety SET pliklinii='', wiecznyidpatternu=?, " +
									"wiecznyidprzystanku=? WHERE _id=?",
							new String[]{String.valueOf(wiecznyidpatternu), String.valueOf
									(wiecznyidprzystanku), res.getString(0)});

				} else {
					//remove entry
					delSql.add("DELETE FROM widgety WHERE _id=" + res.getString(0));
				}
			} while (res.moveToNext());
		}

		res.close();

		for(String ds:delSql) {
			db.execSQL(ds);
		}
	}

	@Override
	public void onHistoryChanged() {
	}

	/**
	 * Does nothing until the layout holding the track list exists, since the lists it resets are
	 * in that layout. It also runs from onDestroy.
	 */
	public void clearAllUi() {

		JaltevikApp.logMessage("clearAllUIThread");
		if (this.getTrackList() != null) {

			JaltevikApp.logMessage("clearAllUIThread trackList not null");
			JaltevikApp.getCityModel().cancelTask();
			JaltevikApp.getCityModel().reset();
			getBusList().clearLineFilter();
			getStopList().resetSearch();
			onFavoritesChanged();
		}

	}

	/**
	 * Startup continues here both when no consent screen was needed and after the consent screen
	 * returned OK.
	 */
	public void initAfterRodo() {
		initApp();
		initAds();
	}

	/**
	 * Rebuilds the tab adapter only when there is none yet, when forceReload is set, or when the
	 * extended-tab choice differs from the current adapter's. Example: an adapter built with
	 * extended tabs off, then a city for which the debug option and isSpecialRoute are both true,
	 * gives a rebuild with extended tabs.
	 */
	public final void refreshPagerTabs() {
		// wiecej zakladek dla rozszerzonego trybu i obslugiwanego miasta
		boolean extendedtabs = DebugLog.isExtendedTabsEnabled(this) && UtilsCommon.isSpecialRoute(getCityId());

		boolean tabsrefresh;

		if (pagerAdapter != null) {
			tabsrefresh = pagerAdapter.getShowTickets() != extendedtabs;

			if (forceReload) tabsrefresh = true;
		} else {
			tabsrefresh = true;
		}

		forceReload = false;

		if (tabsrefresh) {

			pagerAdapter = new MainPagerAdapter(this, extendedtabs);
			pager.setAdapter(pagerAdapter);
			// Keeps up to 10 pages on each side of the current one attached, so findViewById in
			// getBusList, getStopList and the other getters can reach lists on tabs that are not
			// shown.
			pager.setOffscreenPageLimit(10);

			SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			tabs.setDistributeEvenly(true);
			tabs.setCustomTabView(R.layout.custom_tab_view, R.id.tabText);
			tabs.setCustomTabColorizer(this::getTabColor);

			tabs.setOnPageChangeListener(this);

			tabs.setViewPager(pager);
		}
	}

	/**
	 * fromIcon false shows a dialog whose Yes records the check and downloads. fromIcon true only
	 * changes the action bar icon and sets dbUpdateAvailable, and both happen only if the menu
	 * already exists.
	 */
	public final void showDbUpdateDialog(boolean fromIcon) {
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null) {

			if (!fromIcon) {
				AlertDialog dialog =
						new AlertDialog.Builder(mainActivity)
								.setTitle(getString(R.string
										.dialog_db_actualization_title))
								.setMessage(getString(R.string
										.dialog_db_actualization_message))
								.setPositiveButton(getString(R.string.label_Yes),
										this::onUpdateDbConfirmed)
								.setNegativeButton(getString(R.string.label_No), null)
								.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));

				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));
			} else {

				if (actualizationMenuItem != null) {
					actualizationMenuItem.setIcon(R.drawable
							.ic_menu_aktualizacja_white_new);
					dbUpdateAvailable = true;
				}
			}
		}
	}

	/**
	 * Built from the city saved in preferences, which saveCity keeps equal to the static cityId.
	 */
	public final String getCurrentCityFileName() {
		return getCityFileName(prefs.getInt("miasto", 0), prefs.getString("miastosymbol", ""));
	}

	/**
	 * @param fromattention true - zamiast okna dialogowego pokaz powiadomienie
	 */
	public final void showAppUpdateDialog(boolean fromattention) {
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null) {

			if (!fromattention) {
				AlertDialog dialog =
						new AlertDialog.Builder(mainActivity)
								.setTitle(getString(R.string
										.dialog_outdated_app_title))
								.setMessage(getString(R.string
										.dialog_outdated_app_message))
								.setNegativeButton(getString(R.string.label_later), null)
								.setPositiveButton(getString(R.string.label_go_to_market),
										this::onGoToMarketClicked)
								.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));

				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
						getResources().getColor(R.color.material_darek_glowny1_blekitny));
			} else {

				NotificationManager nmw = (NotificationManager) getSystemService
						(Context.NOTIFICATION_SERVICE);

				final long when = System.currentTimeMillis();

				// Tapping the notification reopens MainActivity with the "upgradeavailable" extra,
				// which initApp or onNewIntent turns into the store dialog.
				Intent downloadredir = new Intent(mainActivity, MainActivity.class);
				downloadredir.putExtra("upgradeavailable", true);
				// Request code 0 with FLAG_UPDATE_CURRENT makes repeated notifications share one
				// PendingIntent, whose extras are replaced each time.
				PendingIntent downloadIntent = PendingIntent.getActivity(mainActivity, 0,
						downloadredir, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

				Notification notification = new NotificationCompat.Builder(this, getString(R.string.appNotificationChannelId))
						.setSmallIcon(R.drawable.ic_stat_notify)
						.setTicker(getString(R.string
								.notification_app_actualization_ticker_text))
						.setContentTitle(getString(R.string
								.notification_app_actualization_title))
						.setWhen(when)
						.setContentIntent(downloadIntent)
						.setContentText(getString(R.string
								.notification_app_actualization_text))
						.build();

				// Auto-cancel removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.contentIntent = downloadIntent;
				nmw.notify(NOTIFICATION_ID, notification);
			}
		}
	}

	/**
	 * Any touch cancels a pending back-to-exit, so exiting needs two back presses with no touch in
	 * between.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		backPending = false;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int i, float v, int il) {
	}

	/**
	 * Runs once per activity creation. The checks short-circuit, so startup stops at the first one
	 * that fails, whose dialog closes the activity, and only the empty layout is set. On success,
	 * the models are created, the layout and the pager are built, the start tab is chosen and the
	 * city load is posted to the handler.
	 */
	public void initApp() {

		if (checkSdCardMounted() && checkStorageWritable() && checkDatabase()) {

			testDataPresent = false;
			testTr2Present = false;

			appInverted = prefs.getBoolean(getString(R.string.prefs_appinvert), true);
			checkTestFiles();

			boolean trasyPoboczne = prefs.getBoolean(
					getString(R.string.prefs_trasypoboczne), true);

			// The TR2 model is kept in JaltevikApp across activity instances, so it is built only
			// once. It is also made the active model here, before any city picks its own.
			if (JaltevikApp.getTr2Model() == null) {
				FavoritesListModel model = new FavoritesListModel(
						this, this, isUnderscoreEnabled(), trasyPoboczne);
				model.reloadAdapter();
				JaltevikApp.setTr2Model(model);
			}

			JaltevikApp.setCityModel(JaltevikApp.getTr2Model());

			if (prefs.getInt("uniqid", 0) == 0) {
				// ustaw unikatowy identyfikator
				prefs.edit().putInt("uniqid", (int) (Math.random() * 100000000)).apply();
			}

			if (Debug.isDebuggerConnected()) {
				uniqueId = -1;
			} else {
				uniqueId = prefs.getInt("uniqid", 0);
			}

			// firstAppStart is read before it is written false, so only the very first start opens
			// tab 2.
			final boolean firstAppStart = prefs.getBoolean("firstAppStart", true);
			prefs.edit().putBoolean("firstAppStart", false).apply();

			JaltevikApp.setDatabase(TransportDatabase.getInstance(this));

			JaltevikApp.setTransitDataModel(new TransitDataModel(
					JaltevikApp.getDatabase(),
					this, UtilsCommon.dataDir(getApplicationContext()),
					prefs.getBoolean(getString(R.string.prefs_underscore), isUnderscoreEnabled())));

			robotoTypeface = Typeface.createFromAsset(getAssets(),
					"Roboto-Regular2_0.ttf");

			JaltevikApp.logMessage("onCreate city: " + getCityId());

			DebugLog.debug("MainActivity->", "init before setContentView");

			if (appInverted) {
				setContentView(R.layout.new_main);
			} else {
				setContentView(R.layout.main_dark);
			}

			DebugLog.debug("MainActivity->", "init after setContentView");

			drawerLayout = findViewById(R.id.drawer_layout);

			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			toolbar.setTitle(R.string.app_name);
			// the day and time the departures are shown for: picked here, shown as the subtitle
			toolbar.setOnClickListener(v -> timeSlider.show());

			progressBar = toolbar.findViewById(R.id.app_bar_progressbar);
			// Stays visible until onDataLoaded or onPause hides it.
			progressBar.setVisibility(View.VISIBLE);
			progressBarShowing = true;

			setupDrawer();

			DebugLog.debug("MainActivity->", "init before init pager");

			pager = (ViewPager) findViewById(R.id.pager);
			pager.setPageTransformer(true, new PageTransformer());

			DebugLog.debug("MainActivity->", "init after init before configure pager");

			refreshPagerTabs();

			DebugLog.debug("MainActivity->", "init after configure pager");

			if (!isOrientationChangeAllowed()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}

			Calendar now = Calendar.getInstance();

			timeSlider = new DateSliderDialog(this, R.layout.timeslider, displayState, now);

			// zeby mozna szybko testowac, w ktorej zakladce co sie dzieje
			int ktoratab = Integer.valueOf(prefs.getString(getString(R.string
					.prefs_tab_initial), "0"));

			// wartosc powyzej 9: ostatnio wybrana zakladka
			if (ktoratab > 9) {
				ktoratab = prefs.getInt("tab", 0);
			}

			// The first start opens tab 2 whatever the preference says. On later starts, a
			// preference of "10" with tab 1 stored under "tab" opens tab 1, and a preference of
			// "3" opens tab 3.
			switchToTab(firstAppStart ? 2 : ktoratab);

			// Posted rather than called, so the city load starts after initApp returns, once the
			// intent extras below, and the scroll targets among them, have been read.
			messageHandler.postDelayed(this::loadCityOnStart, 1);

			checkNotificationPermissions();

		} else {
			// The checks failed, so the empty layout is set and the pager, toolbar and drawer stay
			// unset.
			setContentView(R.layout.mainempty);
		}

		// Extras of the launching intent: update dialogs and scroll targets. The keys
		// "upgradeavailable" and "dbupdateavaialble" must match the sender's spelling exactly.
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {

				if (extras.containsKey("upgradeavailable")) {
					showAppUpdateDialog(false);
				}

				if (extras.containsKey("dbupdateavaialble")) {
					showDbUpdateDialog(false);
				}

				readIntentExtras(extras);
			}
		}
	}

	/**
	 * Has a side effect: it sets the location provider to the TR2 model or the TR1 model to match
	 * the city. TR2 cities download "<timetablesUrl><symbol>.zip", and TR1 cities all share
	 * downloadUrl.
	 */
	public final String getCityFilePath(int cityid, String cityfilesymbol) {
		String cityfilepath;
		if (isTr2City(cityid)) {
			JaltevikApp.setCityModel(JaltevikApp.getTr2Model());
			cityfilepath = UtilsCommon.timetablesUrl + cityfilesymbol + ".zip";
		} else {
			JaltevikApp.setCityModel(JaltevikApp.getTransitDataModel());
			cityfilepath = UtilsCommon.downloadUrl;
		}
		return cityfilepath;
	}

	/**
	 * The argument only labels the log line.
	 */
	public void refreshDisplay(String entrance) {
		JaltevikApp.logMessage("refreshDisplay " + entrance);

		CityDataHandler td = JaltevikApp.getCityModel();

		if (td != null) {
			td.setTimeAndDayType(getDisplayState().getSelectedTime(), getDisplayState().getSelectedDay());
		}

	}

	/**
	 * Must agree with isTr2City, because both decide by JaltevikApp.isEnabledFor. TR2 files
	 * are named by symbol, and TR1 files by numeric id.
	 */
	public final String getCityFileName(int cityid, String cityfilesymbol) {
		// Example: id 12 with symbol "XYZ" gives "XYZ.tr2" when TR2 is enabled for 12, and
		// "12.zip" otherwise.
		String cityfilename;
		if (JaltevikApp.isEnabledFor(this, cityid)) {
			cityfilename = cityfilesymbol + ".tr2";
		} else {
			cityfilename = cityid + ".zip";
		}
		return cityfilename;
	}

	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}

	/**
	 * Drops the city's data from the model and marks its setup not done, so a later open imports
	 * it again. Then it clears the saved city and opens the chooser.
	 */
	public void resetCity() {
		JaltevikApp.getCityModel().deleteCity(getCityId());
		setInitDone(getCityId(), false);

		saveCity(0, "");
		messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO); // instancja zresetowana, rozpocznij wybieranie
	}

	/**
	 * Today's date as yyyyMMdd, the format that checkUpdatePeriod parses.
	 */
	public final void saveLastUpdateCheck() {
		Calendar cal = new GregorianCalendar();
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		prefs.edit().putString("lastupdatecheck", df.format(cal.getTime())).apply();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Returns true in every case, so the tapped item is shown as selected; unknown ids do
		// nothing.
		switch(menuItem.getItemId()) {
			case R.id.menu_about_app:
				JaltevikApp.logMessage("MENU_ABOUT");
				startActivity(new Intent(this, AboutAppActivity.class));
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.ABOUT);
				break;
			case R.id.menu_about_db:
				JaltevikApp.logMessage("MENU_ABOUTBAZA");
				showDbInfo();
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.BAZA_DANYCH);
				ThemeHelper.trackView(MainActivity.this);
				break;
			case R.id.menu_change_city:
				JaltevikApp.logMessage("MENU_ZMIEN");
				messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO);
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.ZMIEN_MIASTO);
				break;
			case R.id.menu_settings:
				JaltevikApp.logMessage("MENU_PREFS");
				startActivity(new Intent(this, SettingsActivity.class));
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.USTAWIENIA);
				break;
			case R.id.menu_stops_group:
				JaltevikApp.logMessage("MENU_GRUPY");
				openGroups();
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.GRUPY_PRZYSTANKOW);
				break;
			case R.id.menu_ticket:
				JaltevikApp.logMessage("CALL_BILET");
				startActivity(new Intent(this, KalendarzActivity.class));
				ThemeHelper.trackEvent(this.getApplicationContext(), TrackingEvent.BILET_OKRESOWY);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Does nothing without an instance or with city 0. The URL comes from getCityFilePath, which
	 * also switches the active model to the target city's, so the counts in the query and the
	 * isTr2Mode flag in the request describe that city. FileDownloadTask fetches the file into
	 * "<id>.zip.part", with "<id>.zip" as its final name, under a progress dialog that cannot be
	 * cancelled.
	 */
	public final void downloadCityData(int cityid, String cityfilesymbol) {

		MainActivity mainActivity = MainActivity.getInstance();

		if (mainActivity == null || cityid == 0) return;

		String encodingType = "UTF-8";

		// Sent as the app version when the package lookup fails.
		String appVersionCode = "00";

		try {
			ComponentName comp = new ComponentName(mainActivity, MainActivity.class);
			appVersionCode = String.valueOf(mainActivity.getPackageManager().getPackageInfo(comp
					.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// nop
		}

		String url = getCityFilePath(cityid, cityfilesymbol);

		try {
			// UTF-8 is a charset that every Java platform must support, so this catch is not
			// reached in practice; if it were, the URL would keep no parameters.
			url += "?m=" + URLEncoder.encode(String.valueOf(cityid), encodingType) +
					"&sdk=" + URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT),
					encodingType) +
					"&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), encodingType) +
					"&uniq=" + URLEncoder.encode(String.valueOf(uniqueId), encodingType) +
					"&grupy=" + URLEncoder.encode(String.valueOf(JaltevikApp.getCityModel()
					.getGroupCount()), encodingType) +
					"&favlinie=" + URLEncoder.encode(String.valueOf(JaltevikApp
					.getCityModel().getFavoriteLineCount()), encodingType) +
					"&favstops=" + URLEncoder.encode(String.valueOf(JaltevikApp
					.getCityModel().favoriteStopCount()), encodingType) +
					"&favtrasy=" + URLEncoder.encode(String.valueOf(JaltevikApp
					.getCityModel().getFavoriteTrackCount()), encodingType) +
					"&widgetsmall=" + URLEncoder.encode(String.valueOf(
					TransAppWidgetProviderCommon
					.getWidgetIds(this, TransAppWidgetProvider.class).length), encodingType) +
					"&widgetlarge=" + URLEncoder.encode(String.valueOf
					(TransAppWidgetProviderCommon
					.getWidgetIds(this, TransAppWidgetProviderLarge.class).length), encodingType) +
					"&appver=" + URLEncoder.encode(appVersionCode, encodingType);
		} catch (UnsupportedEncodingException e) {
			DebugLog.log("e", "MainActivity->", "doDownload UnsupportedEncodingException: " + e
					.toString());
		}

		String saveToFile = UtilsCommon.dataDir(getApplicationContext()) + cityid + ".zip";
		String tempSaveToFile = UtilsCommon.dataDir(getApplicationContext()) + cityid + ".zip" +
				".part";

		progressDialog = new ProgressDialog(mainActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The message shows the available date stored for the static current city id.
		progressDialog.setMessage(String.format(getString
				(R.string.progress_file_downloading), TransportDatabase.getInstance
				(mainActivity).getAvailableDate(MainActivity.cityId)));
		progressDialog.setCancelable(false);
		progressDialog.show();

		FileDownloadTask.DownloadRequest request = new FileDownloadTask.DownloadRequest(url,
				tempSaveToFile, saveToFile, cityid, cityfilesymbol, isTr2Mode());

		DebugLog.runDownload(new FileDownloadTask(), request);
	}

	/**
	 * Writes a fixed past day, and 0 for "ostatniaaktualizacja", so checkUpdatePeriod finds the
	 * period long over and checks on the next start.
	 */
	public void resetUpdateCheck() {
		Calendar cal = new GregorianCalendar(2000, 1, 1);
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		prefs.edit().putString("lastupdatecheck", df.format(cal.getTime())).apply();
		prefs.edit().putLong("ostatniaaktualizacja", 0L).apply();
	}

	@Override
	public void onLinesChanged() {

		NewBusList l = getBusList();

		if (l != null) {
			l.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each target is applied, and cleared, only when the data mode fits its kind and its list
	 * exists; otherwise it waits for the next call. TR1 targets use a line file or a stop name,
	 * and TR2 targets a pattern id or a stop id.
	 */
	public final void scrollIfNeeded() {

		DebugLog.debug("MainActivity->", "!!!!!!! doScrollIfNeeded time=" + System
				.currentTimeMillis() + " !!!!!!");

		if (this.pendingLineFile != null && !isTr2Mode() && getBusList() != null) {
			getBusList().expandAndScrollToLine(this.pendingLineFile);
			this.pendingLineFile = null;
		}

		if (this.pendingPatternId >= 0 && isTr2Mode() && getBusList() != null) {
			getBusList().expandAndScrollToPattern(this.pendingPatternId);
			this.pendingPatternId = -1;
		}

		if (this.pendingStopName != null && !isTr2Mode() && getStopList() != null) {
			getStopList().expandAndScrollToStopName(this.pendingStopName, false);
			this.pendingStopName = null;
		}

		if (this.pendingStopId >= 0 && isTr2Mode() && getStopList() != null) {
			getStopList().expandAndScrollToStopId(this.pendingStopId);
			this.pendingStopId = -1;
		}
	}

	public void setDbUpdateAvailable(boolean b) {
		this.dbUpdateAvailable = b;
	}

	/**
	 * Offline, it tells the user, and closing the dialog reopens the city chooser. Online, it
	 * starts the download.
	 */
	public void startDownloadIfOnline(int cityid, String cityfilesymbol) {
		if (!DebugLog.isOnline(this)) {
			new AlertDialog.Builder(this).setTitle(getString(R.string
					.label_no_internet)).setMessage(getString(R.string
					.dialog_no_internet_download_message)).setIcon(android.R.drawable
					.ic_dialog_alert).setNeutralButton(getString(R.string.label_close), this::onChooseCityClicked)
					.show().getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color
					.material_darek_glowny1_blekitny));
		} else {
			downloadCityData(cityid, cityfilesymbol);
		}
	}

	public void saveMapPosition(int wspx, int wspy) {
		prefs.edit().putInt("wspx", wspx).apply();
		prefs.edit().putInt("wspy", wspy).apply();
	}

	/**
	 * AppCallbacks hook that removes the city's rows from the app database.
	 */
	@Override
	public void onDbVersionChanged(int reqCityId) {
		TransportDatabase.getInstance(this).deleteCityData(reqCityId);
	}

	public MenuItem getActualizationItem() {
		return this.actualizationMenuItem;
	}

	/**
	 * Writes the flag to the database, flags the widget rows for a rewrite on the next
	 * onDataLoaded, and notifies the widgets.
	 */
	public void setInitDone(int cityId, boolean initDone) {

		JaltevikApp.logMessage("setInitDone " + cityId + " " + initDone);

		TransportDatabase.getInstance(MainActivity.getInstance()).setInitDone(cityId, initDone);

		widgetsNeedUpdate = true;

		TransAppWidgetProviderCommon.notifyNewWidget(MainActivity.getInstance());
	}

	/**
	 * Found by id in the current layout, so it is null until the main layout is set, or when the
	 * layout lacks the view.
	 */
	public NewBusList getBusList() {
		return (NewBusList) findViewById(R.id.buslist);
	}

	/**
	 * The only place here that writes the static cityId. It also stores the id and the symbol in
	 * preferences, so the next start reopens the same city.
	 */
	public void saveCity(int id_miasto, String miastosymbol) {
		MainActivity.cityId = id_miasto;

		prefs.edit().putInt("miasto", getCityId()).apply();
		prefs.edit().putString("miastosymbol", miastosymbol).apply();
	}

	@Override
	public void log(String msg) {
		JaltevikApp.logMessage(msg);
	}

	public FavList getFavList() {
		return (FavList) findViewById(R.id.favlist);
	}

	/**
	 * Copies the city's coordinates from its miasto row into preferences and resets the map's
	 * saved position; with no row, nothing changes. NoClassDefFoundError leads to
	 * onCoordinatesLoadError, which closes the activity.
	 */
	public final void loadMapPosition() {
		try {
			Cursor res = TransportDatabase.getInstance(this).getReadableDatabase()
					.rawQuery("SELECT wspx, wspy FROM miasto WHERE _id = ?", new String[]{String.valueOf(getCityId())});
			if (res.moveToFirst()) {
				saveMapPosition(res.getInt(0), res.getInt(1));
				MyMapActivity.resetSavedPosition();
			}
			res.close();
		} catch (NoClassDefFoundError e) {
			onCoordinatesLoadError();
		}
	}

	public Typeface getTypeface() {
		return robotoTypeface;
	}

	/**
	 * Wires the search item's action view: the searchable config of this activity's component,
	 * text changes to onQueryTextChange, and closing to onSearchClosed. onCreateOptionsMenu calls
	 * it after setting the searchView field from the same item.
	 */
	public final void setupSearch(MenuItem menuItem) {
		try {
			if (this.shouldIconifySearch()) {
				searchView.setIconifiedByDefault(false);
			} else {
				menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem
						.SHOW_AS_ACTION_WITH_TEXT);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;
		if (menuItem != null) {
			searchView = (SearchView) menuItem.getActionView();
		}

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			this.searchView.setOnQueryTextListener(this);
			this.searchView.setOnCloseListener(this::onSearchClosed);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Filters the list of the shown tab: tab 1 filters stops and tab 2 lines, with spaces
		// trimmed from both ends; other tabs ignore the text. Returns false to keep the default
		// handling.
		if (pager.getCurrentItem() == 1) {
			JaltevikApp.getCityModel().setStopFilter(newText.trim());
		} else if (pager.getCurrentItem() == 2) {
			JaltevikApp.getCityModel().setLineFilter(newText.trim());
		}

		return false;
	}

	/**
	 * Fills the database info dialog from the model's zip info. Entries 1 and 2 are shown as "from
	 * / to", entry 3 as the preparation text and entry 5 as other info, and entry 6 follows "T1"
	 * or "T2" and the symbol in the version. Any exception, such as with no data loaded, gives a
	 * short toast instead.
	 */
	public final void showDbInfo() {
		if (getCityId() == 0) {
			Toast.makeText(this, getString(R.string.toast_not_choose_db), Toast.LENGTH_LONG).show();
		} else {
			try {
				final String cityName = getCityName();
				final String fileSymbol = getCityFileSymbol();
				final String dbVersion = JaltevikApp.getCityModel().equals(JaltevikApp.getTransitDataModel()) ? "T1" : "T2";

				String[] versionInfo = JaltevikApp.getCityModel().getZipInfo();
				View v = getLayoutInflater().inflate(R.layout.aboutbaza, null, false);

				String from = versionInfo[1];
				String to = versionInfo[2];
				String prepare = versionInfo[3];
				String otherInfo = versionInfo[5];
				String dbvl = versionInfo[6];

				((TextView) v.findViewById(R.id.about_tv_city)).setText(String.format(
						getString(R.string.about_db_for_city), cityName));
				((TextView) v.findViewById(R.id.about_tv_version)).setText(String.format(
						getString(R.string.about_db_version), dbVersion + fileSymbol + dbvl));
				((TextView) v.findViewById(R.id.about_tv_actual_from)).setText(from + " / " + to);
				((TextView) v.findViewById(R.id.about_tv_stops)).setText(JaltevikApp.getCityModel()
						.getVisibleStopCount() + " / " + JaltevikApp
						.getCityModel().getLineCount());
				((TextView) v.findViewById(R.id.about_tv_other_info)).setText(otherInfo);
				((TextView) v.findViewById(R.id.about_tv_prepare)).setText(prepare);

				((TextView) v.findViewById(R.id.about_tv_b_check_actualization)).setOnClickListener(this::onCheckActualizationClicked);
				((TextView) v.findViewById(R.id.about_tv_b_delete_db)).setOnClickListener(this::onDeleteDbClicked);

				new AlertDialog.Builder(this)
						.setTitle(R.string.about_db_title).setView(v).show();
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.toast_not_loaded_db), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		JaltevikApp.logMessage("onActivityResult " + requestCode + " " + resultCode);
		ErrorLogger.log("onActivityResult " + requestCode + " " + resultCode);

		// Forwards the result to the planner of the current data mode: for the listed request
		// codes whatever the result, and for any other code only with RESULT_OK. An exception
		// thrown by the planner is dropped.
		if (requestCode == 0 || requestCode == 1 || requestCode == 7 || requestCode == 8
				|| requestCode == 14 || requestCode == 15 || requestCode == 12 || requestCode == 13
				|| requestCode == 17 || requestCode == 16 || requestCode == 5 || requestCode == 4
				|| requestCode == 19 || requestCode == 18 || requestCode == 9 || requestCode == 10
				|| requestCode == 106 || resultCode == RESULT_OK) {

			try {
				if (isTr2Mode()) {
					getTrackList2().handleActivityResult(requestCode, resultCode, data);
				} else {
					getTrackList().handleActivityResult(requestCode, resultCode, data);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle in step with the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// cityId is reset, then the saved city is copied back into it before the consent check, so
		// the code that follows sees the stored city. If the consent screen opens, the rest of
		// startup waits for its result.
		cityId = 0;

		// initiate app!
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		JaltevikApp.logMessage("onCreate");

		saveCity(prefs.getInt("miasto", 0), prefs.getString("miastosymbol", ""));

		ThemeHelper.trackView(MainActivity.this);

		// True when the consent screen was launched; its result then continues in onRodoResult.
		boolean launchRodo = RodoAppConnector.startRodoActivityForResult(this, rodoLauncher);

		if (!launchRodo) {
			initAfterRodo();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		if (!progressBarShowing) if (progressBar != null) progressBar.setVisibility(View
				.GONE);

		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The search and update items are kept in fields for switchToTab, showDbUpdateDialog and
		// onPrepareOptionsMenu.
		searchMenuItem = menu.findItem(R.id.action_search);
		actualizationMenuItem = menu.findItem(R.id.action_actualization);
		searchView = (SearchView) searchMenuItem.getActionView();
		setupSearch(searchMenuItem);

		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the shared database, resets the model and the lists, then clears the static
		// instance, so late callbacks and tasks do nothing.
		super.onDestroy();

		// zamknij baze danych, zeby nie wystapil wyciek pamieci
		try {
			TransportDatabase.getInstance(this).close();
		} catch (Exception ignored) {	}

		clearAllUi();
		instance = null;
		JaltevikApp.logMessage("onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				backPending = false;
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawers();
				} else {
					drawerLayout.openDrawer(Gravity.START);
				}

				return true;

			// On the lines tab the line list gets the press first: hideAllIfShown returning true
			// means it closed something, and the press ends there. Otherwise an open drawer
			// closes; if none is open, a first press arms exit with a toast and a second press
			// finishes.
			case KeyEvent.KEYCODE_BACK: {

				// na zakladce linii cofniecie moze obsluzyc lista linii
				boolean dajPrzełączyć;
				try {
					if (pager.getCurrentItem() == 2) {
						dajPrzełączyć = !getBusList().hideAllIfShown();
					} else {
						dajPrzełączyć = true;
					}
				} catch (Exception e) {
					DebugLog.log("e", "MainActivity->", "onKeyDown keyCode=" + keyCode + " exception: " + e.toString());
					dajPrzełączyć = true;
				}

				if (dajPrzełączyć) {
					if (!backPending) {
						if(drawerLayout.isDrawerOpen(Gravity.START)) {
							drawerLayout.closeDrawers();
							return true;
						}
						backPending = true;
						Toast.makeText(this, getString(R.string.toast_double_back_to_exit), Toast
								.LENGTH_SHORT).show();
					} else {
						finish();
					}
				}

				return true;
			}

			// The hardware search key jumps to tab 3.
			case KeyEvent.KEYCODE_SEARCH:
				backPending = false;
				switchToTab(3);
				return true;
			default:
				backPending = false;
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Keeps the new intent as the activity's intent, so onResume reads its extras. It then
		// shows any update dialog and tries to scroll at once.
		setIntent(intent);

		if (intent.hasExtra("upgradeavailable")) {
			showAppUpdateDialog(false);
		}

		if (intent.hasExtra("dbupdateavaialble")) {
			showDbUpdateDialog(false);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			readIntentExtras(extras);
			scrollIfNeeded();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// The toolbar's home button toggles the drawer.
			case android.R.id.home:
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				} else {
					drawerLayout.openDrawer(Gravity.START);
				}
				break;
			case R.id.action_actualization:
				JaltevikApp.logMessage("MENU_CHECKUPDATE_ACTION_BAR");
				// With an update already known, records the check and downloads; otherwise runs a
				// check that reports its result in a dialog.
				if (dbUpdateAvailable) {
					saveLastUpdateCheck();
					downloadCityData(getCityId(), getCityFileSymbol());
				} else {
					checkActualization(false);
				}
				break;
			default:
				break;
		}

		DebugLog.debug("MainActivity->", "onOptionsItemSelected shouldProgressBarShowing=" +
				progressBarShowing);

		if (!progressBarShowing) {

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
				DebugLog.debug("MainActivity->", "onOptionsItemSelected progressBar not " +
						"null");
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Cancels the model's task, unregisters the minute receiver that onResume registered, and
		// hides the progress bar.
		super.onPause();

		if (JaltevikApp.getCityModel() != null) {
			JaltevikApp.getCityModel().cancelTask();
		}

		JaltevikApp.logMessage("onPause");

		unregisterReceiver(mIntentReceiver);

		if (progressBar != null) progressBar.setVisibility(View.GONE);
		progressBarShowing = false;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// drawerToggle stays null when initApp stopped at a failed check, and the exception that
		// follows is ignored.
		try {
			drawerToggle.syncState();
		} catch (Exception e) {
			// nop
		}
	}

	/**
	 * Runs on each menu rebuild, which opening or closing the drawer also triggers. It sets the
	 * update icon from dbUpdateAvailable and shows search only on tabs 1 and 2.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		searchMenuItem = menu.findItem(R.id.action_search);
		actualizationMenuItem = menu.findItem(R.id.action_actualization);

		if (dbUpdateAvailable) {
			actualizationMenuItem.setIcon(R.drawable
					.ic_menu_aktualizacja_white_new);
		} else {
			actualizationMenuItem.setIcon(R.drawable.ic_menu_aktualizacja_white);
		}

		if (!progressBarShowing) if (progressBar != null) progressBar.setVisibility(View
				.GONE);

		int currentPageNumber = pager.getCurrentItem();
		ErrorLogger.log("onPrepareOptionsMenu currentPageNumber = " + currentPageNumber);
		if (searchMenuItem != null) {
			searchMenuItem.setVisible((currentPageNumber == 1 || currentPageNumber == 2));
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		JaltevikApp.logMessage("onResume");

		// Registers the minute receiver on mainHandler and reads the intent's scroll targets
		// again. It then recomputes the shown times and clears the stop filter. Any exception from
		// the model calls is ignored.
		registerReceiver(mIntentReceiver, (new IntentFilter(Intent.ACTION_TIME_TICK)), null,
				mainHandler);

		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				readIntentExtras(extras);
			}
		}

		refreshDisplay("onResume");
		try {
			JaltevikApp.getCityModel().getSearchProvider().setEnabled(true);
			JaltevikApp.getCityModel().setStopFilter("");
			JaltevikApp.getCityModel().cancelTask();
		} catch (Exception ignored) {	}


		RodoAppConnector.INSTANCE.dynamicBoardAppReadiness(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		JaltevikApp.logMessage("onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		JaltevikApp.logMessage("onStop");
	}

	/**
	 * Schedules the ad only when one has loaded; the delay is in milliseconds.
	 */
	public void showInterstitialAdDelayed(Long delayMillis) {
		if (interstitialAd != null) {
			new Handler().postDelayed(this::showInterstitialAd, delayMillis);
		}
	}

	public String getCityName() {
		return TransportDatabase.getInstance(this).getCityName(getCityId());
	}

	/**
	 * obsluga komunikatow
	 */
	public boolean showMessagesIfNeeded() {
		final SQLiteDatabase db = TransportDatabase.getInstance(this).getReadableDatabase();

		boolean showedMessage = false;

		// Unread messages for this city or for all cities (id_miasto 0), for subscription "2" or
		// 0, oldest id first. Only the first one is used, as the scroll target of the messages
		// screen, and the result says whether that screen was opened.
		final Cursor res = db.rawQuery(
				"SELECT _id, tytul TEXT, tekst FROM komunikaty " +
						"WHERE (id_miasto = ? OR id_miasto = 0) AND " +
						"(ABONAMENT=? OR ABONAMENT=0) " +
						"AND przeczytano = 0 ORDER BY _id", new String[]{String.valueOf
						(getCityId()), "2"});

		if (res.getCount() > 0) {
			//przejdź do kolejnego ekranu
			if (res.moveToFirst()) {
				int pos = res.getInt(0);
				Intent intent = new Intent(this, KomunikatyActivity.class);
				intent.putExtra("scrollto", pos);
				startActivity(intent);
				showedMessage = true;
			}
		}
		res.close();

		return showedMessage;
	}

	/**
	 * Shows the toast on the UI thread and closes the activity; without an instance nothing
	 * happens.
	 */
	@Override
	public void onCoordinatesLoadError() {
		final MainActivity context = MainActivity.getInstance();
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, getString(R.string.toast_custom_rom_problem),
							Toast.LENGTH_LONG).show();
				}
			});
			context.finish();
		}
	}

	/**
	 * Symbol stored in the database for the current city. It names TR2 files and TR2 download
	 * paths.
	 */
	public String getCityFileSymbol() {
		return TransportDatabase.getInstance(this).getCityCode(getCityId());
	}

	/**
	 * fromErrorDialog is true on the startup path with no city, where closing the offline dialog
	 * ends the app. Online, a spinner that cannot be cancelled is shown and ActualizationInfoTask
	 * runs with FALSE, where checkUpdatePeriod passes TRUE. Nothing in this method dismisses the
	 * spinner.
	 */
	public final void checkActualization(final boolean fromErrorDialog) {

		if (!DebugLog.isOnline(this)) {

			new AlertDialog.Builder(this).setTitle(getString(R.string
					.label_no_internet)).setMessage(getString(fromErrorDialog ? R.string
					.dialog_check_actualization_message_1 : R.string
					.dialog_check_actualization_message_2)).setIcon(android.R.drawable
					.ic_dialog_alert).setNeutralButton(getString(R.string.label_close),
					(dialog, which) -> finishIfRequired(fromErrorDialog, dialog, which)).show()
					.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color
					.material_darek_glowny1_blekitny));
		} else {

			MainActivity mainActivity = MainActivity.getInstance();
			if (mainActivity != null) {
				progressDialog = new ProgressDialog(mainActivity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.progress_actualization_checking));
				progressDialog.show();

				DebugLog.runActualizationCheck(new ActualizationInfoTask(), Boolean.FALSE);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public StopList getStopList() {
		return (StopList) findViewById(R.id.stoplist);
	}

	/**
	 * Starts a background check when one is due. That needs no test mode, a connection, and a
	 * period above 0 days from "updatecheck", which defaults to 3. Due means now is after midnight
	 * of the stored check day plus the period: checked on day D with period 3, the next check runs
	 * from day D+3. No stored date means due at once, and an unreadable date returns without
	 * checking.
	 */
	public final void checkUpdatePeriod() {

		// Writes the defaults from prefs.xml once, so "updatecheck" has its default value.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

		String prefUpdateCheck = prefs.getString("updatecheck", "3");

		int updateCheckPeriod = Integer.parseInt(prefUpdateCheck);

		boolean actualizationStarted = false;

		if (!testDataPresent && DebugLog.isOnline(this) && updateCheckPeriod > 0) {

			Calendar cal = new GregorianCalendar();

			String lastUpdateCheck = prefs.getString("lastupdatecheck", null);

			DateFormat df = new SimpleDateFormat("yyyyMMdd");

			//jesli data poprzedniego sprawdzenia ustawiona, sprawdz czy należy odświeżyć
			if (lastUpdateCheck != null) {
				Date previousCheck;

				try {

					previousCheck = df.parse(lastUpdateCheck);
					GregorianCalendar prevCal = new GregorianCalendar();
					prevCal.setTime(previousCheck);
					prevCal.add(Calendar.DATE, updateCheckPeriod);

					if (cal.after(prevCal)) {
						DebugLog.runActualizationCheck(new ActualizationInfoTask(), Boolean.TRUE);
						actualizationStarted = true;
					}
				} catch (ParseException e) {
					return;
				}
			} else {
				//brak daty poprzedniego sprawdzenia, sprawdz dostepnosc aktualizacji
				DebugLog.runActualizationCheck(new ActualizationInfoTask(), Boolean.TRUE);
				actualizationStarted = true;
			}
		}

		// A started check clears checkUpdateOnStart, so onDataLoaded then skips the messages
		// screen.
		if (actualizationStarted) {
			checkUpdateOnStart = false;
		}
	}

	public RefreshState getDisplayState() {
		return displayState;
	}

	/**
	 * showAlways true is the quiet path: a newer app version becomes a notification and newer data
	 * only the menu icon. false shows dialogs instead, including the latest-version dialog when
	 * nothing is newer and no unread message opens. City 0 opens the chooser instead.
	 */
	public void checkDbAvailability(boolean showAlways) {

		if (getCityId() != 0) {

			JaltevikApp.logMessage("sprawdzDostepnoscAktualizacji " + showAlways);

			long appAvailableVersion = TransportDatabase.getInstance(this).getMarketVersion();
			if (appAvailableVersion > this.getAppVersionCode()) {

				showAppUpdateDialog(showAlways);

			} else {

				// pobierz informacje o dostepnej bazie
				String[] args = new String[]{String.valueOf(getCityId())};

				Cursor res = TransportDatabase.getInstance(this).getReadableDatabase()
						.rawQuery("SELECT available, dbversion FROM miasto WHERE _id = ?", args);

				long dbAvailableVersion;
				int dbVersion;

				if (res.moveToFirst()) {
					dbAvailableVersion = res.getLong(0);
					dbVersion = res.getInt(1);
				} else {
					dbAvailableVersion = 0L;
					dbVersion = -1;
				}
				res.close();

				long dbCurrentVersion = JaltevikApp.getCityModel().getDataVersion();

				JaltevikApp.logMessage("current version " + dbCurrentVersion + ", available " +
						"version " + dbAvailableVersion + ", dbver = " + dbVersion);

				// baza w wersji 1 wczytana jako TR1 wymaga aktualizacji
				boolean dbUpgradeNeeded = dbVersion == 1 && JaltevikApp.getCityModel().equals
						(JaltevikApp.getTransitDataModel());

				if (dbCurrentVersion >= dbAvailableVersion && !dbUpgradeNeeded) {

					// Up to date: today is recorded, so the periodic check waits a full period.
					saveLastUpdateCheck();

					if (!showAlways && !showMessagesIfNeeded()) {
						new AlertDialog.Builder(MainActivity.getInstance())
								.setTitle(getString(R.string
										.dialog_latest_version_title))
								.setMessage(getString(R.string
										.dialog_latest_version_message))
								.setPositiveButton(getString(R.string.label_OK), null)
								.show()
								.getButton(AlertDialog.BUTTON_POSITIVE)
								.setTextColor
										(getResources().getColor(R.color
												.material_darek_glowny1_blekitny));
					}
				} else {
					showDbUpdateDialog(showAlways);
				}
			}
		} else {
			messageHandler.sendEmptyMessage(MSG.MSG_WYBIERZ_MIASTO);
		}
	}

	public NewTrackList getTrackList() {
		return (NewTrackList) findViewById(R.id.tracklist);
	}

	public void openGroups() {
		SettingsLauncher.showGroups(this);
	}

	public NewTrackList2 getTrackList2() {
		return (NewTrackList2) findViewById(R.id.tracklist2);
	}

	/**
	 * Tabs 0 to 3 map to tracking events, and any other number counts as favorites. The chosen tab
	 * is stored under "tab" for the start-tab preference. The search handling runs only once the
	 * menu exists: tabs 1 and 2 show the search item and pass the field to the line list, with the
	 * flag true on tab 2.
	 */
	public void switchToTab(int tabNumber) {

		TrackingEvent event;

		switch (tabNumber) {

			case 1:
				event = TrackingEvent.PRZSTANKI;
				break;
			case 2:
				event = TrackingEvent.LINIE;
				break;
			case 3:
				event = TrackingEvent.TRASY;
				break;
			case 0:
			default:
				event = TrackingEvent.ULUBIONE;
				break;
		}

		ThemeHelper.trackScreen(this.getApplicationContext(), event, prefs.getString("miasto_nazwa", ""));

		pager.setCurrentItem(tabNumber);

		JaltevikApp.logMessage("mTabHost changed to " + tabNumber);

		prefs.edit().putInt("tab", tabNumber).apply();

		ThemeHelper.trackView(MainActivity.this);

		DebugLog.debug("MainActivity->", "switchToTab position=" + tabNumber);

		if (searchMenuItem != null) {
			if (tabNumber != 1 && tabNumber != 2) {
				// The pager is on the new tab already, so the cleared query would not reach the left tab's list;
				// a rebuilt menu may hold a new empty field while a filter is still set, so both are reset each time.
				JaltevikApp.getCityModel().setStopFilter("");
				JaltevikApp.getCityModel().setLineFilter("");
				searchMenuItem.setVisible(false);
				searchMenuItem.collapseActionView();
				searchView.setQuery("", false);
				searchView.setIconified(true);
			} else {
				searchMenuItem.setVisible(true);
				getBusList().applyFilterType(searchView, tabNumber == 2);
			}
		}

		UtilsCommon.applyToolbarStyle(this, toolbar);
	}

	/**
	 * The map activities read their input from static fields set here just before the start: the
	 * TR2 map uses the stop and line, and the TR1 map uses the two route fields.
	 */
	@Override
	public void openMap(AppCallbacks.Callback msg) {

		final Intent mapa = new Intent(this,
				isTr2Mode() ? MyMapActivity2.class : MyMapActivity.class);
		mapa.putExtra("mapmode", msg.mode);
		mapa.putExtra("title", msg.title);
		MyMapActivity.routeA = msg.data;
		MyMapActivity.routeB = msg.extraData;
		MyMapActivity2.selectedStop = msg.stop;
		MyMapActivity2.selectedTrack = msg.line;
		startActivity(mapa);
	}

	public boolean isUnderscoreEnabled() {
		return prefs.getBoolean(getString(R.string.prefs_underscore), true);
	}

	/**
	 * Shows exactly one of the two planners. Any exception, from the lookups or the adapter, is
	 * dropped.
	 */
	public void showTrackList(boolean tr1Enabled) {
		try {
			findViewById(R.id.tracklist).setVisibility(tr1Enabled ? View.VISIBLE : View.GONE);
			findViewById(R.id.tracklist2).setVisibility(tr1Enabled ? View.GONE : View.VISIBLE);
			pager.getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * May be called from the loading threads. The value is stored here, and messageHandler updates
	 * the UI on the main thread.
	 */
	@Override
	public void onProgress(int i) {
		progressValue = i;

		messageHandler.sendEmptyMessage(MSG.MSG_SET_PROGRESS);
	}

	/**
	 * Returns 0 without an instance or when the package lookup fails, so any positive market
	 * version then counts as newer.
	 */
	public final int getAppVersionCode() {
		MainActivity mainActivity = MainActivity.getInstance();
		if (mainActivity != null) {
			int currentVersion;
			ComponentName comp = new ComponentName(mainActivity, MainActivity.class);
			try {
				currentVersion = mainActivity.getPackageManager().getPackageInfo(comp
						.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				ErrorLogger.logException(e);
				currentVersion = 0;
			}
			return currentVersion;
		}
		return 0;
	}

	public void refreshTitle() {

		// Title is the city name from the database; displayState is updated only once it is set.
		toolbar.setTitle(getCityName());

		if (displayState.isSet()) {

			displayState.update(true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * Sets up the push and ad services, then loads one interstitial ad asynchronously. The consent
	 * keyword is its targeting, and one store flavor adds an extra key. Only onAdLoaded is
	 * overridden, so a failed load leaves interstitialAd unchanged and no ad is shown.
	 */
	public void initAds() {
		SmartPush.getInstance(this.getApplicationContext()).configure(getString(R.string.smart_dev_id));

		AdsServicesBridge.INSTANCE.initialize(this.getApplicationContext());

		accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

		AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();
		Pair<String, String> dfpKeyword = RodoAppConnector.INSTANCE.getDFPKeyword();
		adRequestBuilder.addCustomTargeting(dfpKeyword.first, dfpKeyword.second);
		if(StoreFlavor.INSTANCE.isHuawei()){
			adRequestBuilder.addCustomTargeting("struktura", "hms");
		}

		AdManagerInterstitialAd.load(
				this.getApplicationContext(),
				getString(R.string.dfp_interstitial_id),
				adRequestBuilder.build(),
				new AdManagerInterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(AdManagerInterstitialAd newad) {
						interstitialAd = newad;
					}
				});
	}

	public final void updateWidgets() {

		// The widget rewrite is chosen by which model is active.
		if (JaltevikApp.getCityModel().equals(JaltevikApp.getTransitDataModel())) // TR1
		{
			updateWidgetsTr1();
		} else {
			updateWidgetsTr2();
		}
	}

	/**
	 * Opening or closing the drawer rebuilds the options menu, so onPrepareOptionsMenu sets the
	 * search and update items again.
	 */
	public final void setupDrawer() {
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout,
				toolbar, R.string.talk_back_menu_left_open, R.string.talk_back_menu_left_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
				syncState();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				syncState();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Rewrites each widget row of the current city from the TR1 model. The timetable and the line
	 * are looked up by the row's line file, and the stop time by the stop name. The row then gets
	 * each day type's times, the label, and the line name and route. Rows where any lookup fails
	 * are deleted once the cursor is closed.
	 */
	public final void updateWidgetsTr1() {

		ArrayList<String> delSql = new ArrayList<String>();

		SQLiteDatabase db = TransportDatabase.getInstance(this).getWritableDatabase();
		final Cursor res = db.rawQuery("SELECT _id, plikLinii, nazwaPrzystanku FROM widgety WHERE " +
				"id_miasto=?", new String[]{String.valueOf(getCityId())});

		if (res.moveToFirst()) {

			do {

				String plikLinii = res.getString(1);
				String nazwaPrzystanku = res.getString(2);

				LineTimetable przejazd = JaltevikApp.getTransitDataModel().getLineTimetable(plikLinii);
				TransitDataModel model = JaltevikApp.getTransitDataModel();
				BusLine2 l2 = model.linesByKey.get(plikLinii);

				if (l2 == null) {
					JaltevikApp.logMessage("updateWidgets about to crash " + plikLinii + " " +
							model.linesByKey.size());
				}

				// A line file the city's data no longer has gives no stop, so its row is deleted.
				Departure stopa = (przejazd == null || l2 == null) ? null : przejazd.findStopTime(model, nazwaPrzystanku);

				//zaktualizuj wpis
				if(stopa != null) {

					db.execSQL("UPDATE widgety SET linijkaRob=?, linijkaSob=?, linijkaNie=?, przypisy=?, nazwaLinii=?, kierunek=? WHERE _id=?",
							new String[]{stopa.formatDay(ConstJ.DNI.PON), stopa.formatDay(ConstJ.DNI.SOB),
									stopa.formatDay(ConstJ.DNI.NIE), stopa.getLabel(), l2.name, l2.route,
									res.getString(0)});
				} else {
					//remove entry
					delSql.add("DELETE FROM widgety WHERE _id=" + res.getString(0));
				}
			} while (res.moveToNext());
		}

		res.close();

		for(String ds:delSql)
			db.execSQL(ds);
	}

	/**
	 * Loads the current city's TR1 stops and lines off the main thread. onPreExecute clears the UI
	 * and binds the instance. With no instance the task is cancelled, and by the AsyncTask rules a
	 * task cancelled before it starts runs neither doInBackground nor onPostExecute.
	 */
	public class LoadTracksTask extends AsyncTask<Void, Void, Void> {
		public MainActivity mainActivity;

		@Override
		public Void doInBackground(Void... voids) {
			JaltevikApp.logMessage("wczytajDaneDoGui");

			// Any running model task is cancelled before loading.
			JaltevikApp.getCityModel().cancelTask();
			TransitDataModel model = JaltevikApp.getTransitDataModel();
			final int cityid = MainActivity.getCityId();
			model.loadCity(cityid);
			model.loadLines(cityid);

			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			onDataLoaded(mainActivity);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			clearAllUi();

			mainActivity = MainActivity.getInstance();

			if (mainActivity == null) cancel(false);
		}
	}

	/**
	 * Loads the TR2 database file named by the first argument, taken relative to the data
	 * directory, into the TR2 model in the background, then refreshes the screen through
	 * onDataLoaded.
	 */
	public class LoadDbTask extends AsyncTask<String, Void, Void> {
		public MainActivity mainActivity;

		@Override
		public Void doInBackground(String... strings) {
			String dbfullname = strings[0];
			final DbFile dbFile = new DbFile(UtilsCommon.dataDir(getApplicationContext())
					+ dbfullname);
			JaltevikApp.getTr2Model().loadDatabase(dbFile,
					MainActivity.getCityId());
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// The symbol returned by reloadData is compared with the one stored under
			// "dbsymbolv2". With "A1" stored and "A2" returned, widgets are flagged and "A2" is
			// stored; with null, widgets are flagged and nothing is stored.
			final String newSymbol = JaltevikApp.getTr2Model().reloadData();

			if (newSymbol == null || !newSymbol.equals(prefs.getString("dbsymbolv2", ""))) {
				widgetsNeedUpdate = true;
				if (newSymbol != null) {
					prefs.edit().putString("dbsymbolv2", newSymbol).apply();
				}
			}

			onDataLoaded(mainActivity);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			mainActivity = MainActivity.getInstance();

			if (mainActivity == null) cancel(false);
		}
	}
}
