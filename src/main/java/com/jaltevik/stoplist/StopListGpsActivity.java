/*
 * Lists the stops nearest the user. After location permission is granted, it switches to GPS
 * sorting: it builds the GPS stop adapter and turns off search. It then requests high-accuracy
 * updates every 5 s and shows either a GPS-settings dialog or a localizing dialog. The first fix
 * with accuracy under 50 is handed to the city model, after which dialogs close and updates stop.
 * While visible the activity registers itself as the model's listener, so onStopsChanged refreshes
 * the list; onPause hands that role back to MainActivity and stops updates.
 */
package com.jaltevik.stoplist;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.gms.location.LocationRequest;
import com.jaltevik.DebugLog;
import com.jaltevik.ErrorLogger;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.GpsStopListAdapter;
import com.jaltevik.LocationAvailability;
import com.jaltevik.LocationRequest2;
import com.jaltevik.LocationResult;
import com.jaltevik.R;
import com.jaltevik.AppCallbacks;
import com.jaltevik.ThemeHelper;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.MyMapActivity;
import com.jaltevik.activities.MyMapActivity2;
import com.jaltevik.activities.StopLinesActivity;
import com.jaltevik.utils.LocationHelper;

import kotlin.Unit;

import pl.obsalix.msb.location.LocationCallback;
import pl.obsalix.msb.location.LocationServicesBridge;

public class StopListGpsActivity extends AppCompatActivity implements AppCallbacks {    

    /**
     * Runs on the main looper, as passed in requestLocationUpdates, so it may touch views and
     * dialogs directly.
     */
    public LocationCallback locationCallback = new LocationCallback() {
        
        @Override
        public void onLocationResult(LocationResult locationResult) {

            Location location = locationResult.getLastLocation();
            ErrorLogger.log("Location result: " + location);

            if (location != null) {
                currentLocation = location;
                // lastLocation is kept for the map intent built in onOptionsItemSelected.
                lastLocation = location;

                ErrorLogger.log("location.accuracy = " + currentLocation.getAccuracy());
                // Accuracy is in metres: a fix of 35.2 is accepted, while one of 80 leaves updates
                // running for a better fix.
                if (currentLocation.getAccuracy() < 50) {
                    onAccurateLocationFound();
                }
            }
        }

        @Override
        public void onLocationAvailability(final LocationAvailability availability) {
            ErrorLogger.log("onLocationAvailability:" + availability.isLocationAvailable());
            // When the provider reports location unavailable, the screen gives up: it toasts,
            // stops updates and closes.
            if (!availability.isLocationAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.locationPermissionsRationaleTitle, Toast.LENGTH_SHORT).show();
                stopLocationUpdates();
                finish();
            }
        }
    };
    public AlertDialog gpsSettingsDialog;
    public AlertDialog localizationDialog;
    public Location currentLocation;
    public Location lastLocation;

    public GpsStopListAdapter stopsAdapter;

    public LocationServicesBridge locationBridge;
    public LocationRequest2 locationRequest;
    /**
     * Gates onAccurateLocationFound; while false, fixes are stored but not used.
     */
    public boolean locationEnabled = false;
    /**
     * Decides in onPause whether the listener role is handed back to MainActivity.
     */
    public boolean hasPermission = false;
    /**
     * Set only in switchToGpsSorting when the city model is a FavoritesListModel; it selects which
     * model gets the listener and which map activity opens.
     */
    public boolean gpsSortMode = false;

    /**
     * The row position is passed as "stopNr" unchanged, as in StopList.
     */
    private void onStopItemClick(@SuppressWarnings("unused") AdapterView parent,
            @SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {
        Intent intent = new Intent(this, StopLinesActivity.class);
        intent.putExtra("stopNr", position);
        startActivity(intent);
    }

    /**
     * "Don't switch": if some location provider is still on and the device is online, it proceeds
     * to the localizing dialog; otherwise the screen closes.
     */
    private void onKeepGpsOffClicked(DialogInterface dialogInterface, int i) {
        gpsSettingsDialog.dismiss();
        if (LocationHelper.isLocationEnabled(getApplicationContext())) {
            if (DebugLog.isOnline(this)) {
                locationEnabled = true;
                showLocalizationDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * locationEnabled stays false until onResume, on return from settings, calls
     * checkLocationAndStart, which checks the provider again.
     */
    private void onOpenGpsSettingsClicked(DialogInterface dialogInterface, int i) {
        Toast.makeText(this, getString(R.string.toast_current_position_turn_on_gps_and_back), Toast.LENGTH_LONG).show();
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        gpsSettingsDialog.dismiss();
        locationEnabled = false;
    }

    private void onCancelLocalizationClicked(@SuppressWarnings("unused") View view) {
        localizationDialog.dismiss();
        finish();
    }

    private static void onUseCoarseClicked(@SuppressWarnings("unused") View view) {
        // nothing to do
    }

    @Override
    public void execSql(String selection, String[] selectionArgs) {
        
    }

    @Override
    public Cursor rawQuery(String selection, String[] selectionArgs) {
        return null;
    }

    @Override
    public void onLinesChanged() {
        
    }

    /**
     * Refreshes the nearest-stop list when the registered model reports stop changes.
     */
    @Override
    public void onStopsChanged() {
        if (stopsAdapter != null) stopsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshRequested() {
        
    }

    /**
     * Called from switchToGpsSorting, so each call installs a fresh adapter on the list.
     */
    public final void initStopsList() {
        stopsAdapter = new GpsStopListAdapter(this);
        ListView listView = findViewById(R.id.stoplistgps_list);
        listView.setAdapter(stopsAdapter);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this::onStopItemClick);
    }

	@Override
	public void deleteCityFile(int stopNr) {
		
	}
	
	@Override
	public void onProgress(int total) {
		
	}

    /**
     * Only acts when locationEnabled is true. The toast shows the truncated accuracy, e.g. 23.7
     * becomes 23. An exception from updateLocation is ignored, so updates are still stopped
     * afterwards.
     */
    public void onAccurateLocationFound() {
        if (locationEnabled) {
            if (gpsSettingsDialog != null) gpsSettingsDialog.dismiss();
            if (localizationDialog != null) localizationDialog.dismiss();
            Toast.makeText(this, getString(R.string.toast_current_position_accuracy) + (int) (currentLocation.getAccuracy()) + getMetersLabel((int) (currentLocation.getAccuracy())), Toast.LENGTH_SHORT).show();

			try {
				JaltevikApp.getCityModel().updateLocation(currentLocation);
			} catch (Exception e){}

            stopLocationUpdates();
        }
    }

    /**
     * The label depends on the last digit: 23 ends in 3, so it gets the 234 label; 13 is listed as
     * an exception and gets the 567 label; 112 ends in 2 and is not listed, so it gets the 234
     * label; 25 gets the 567 label.
     */
    public final String getMetersLabel(int meters) {
        int last = meters % 10;
        if ((last == 2 || last == 3 || last == 4) && meters != 12 && meters != 13 && meters != 14) {
            return getString(R.string.label_current_position_234_meters);
        }
        return getString(R.string.label_current_position_567_meters);
    }

    /**
     * Returns Unit so it can be passed as a Kotlin function to handlePermissionDenied.
     */
    public final Unit finishOnPermissionDenied() {
        finish();
        return Unit.INSTANCE;
    }

    /**
     * Registers this activity with the model chosen by gpsSortMode, then requests updates. It then
     * shows either the GPS-settings dialog, when no provider is on, or the localizing dialog,
     * unless that dialog is already showing. Runs from onResume when permission is held and again
     * right after permission is granted.
     */
    public final void checkLocationAndStart() {
        if (gpsSortMode) {
            JaltevikApp.getTr2Model().setDatabase(this);
        } else {
            JaltevikApp.getTransitDataModel().listener = this;
        }
        requestLocationUpdates();
        if (!LocationHelper.isLocationEnabled(getApplicationContext())) {
            ErrorLogger.log("No location provider available");
            locationEnabled = false;
            showGpsSettingsDialog();
        } else {
            locationEnabled = true;
            if (localizationDialog == null) {
                showLocalizationDialog();
            } else if (!localizationDialog.isShowing()) {
                showLocalizationDialog();
            }
        }
    }

    public final void showGpsSettingsDialog() {
        // Not cancelable, so the user must choose one of the two buttons.
        gpsSettingsDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.label_current_position_your_position)
                .setMessage(R.string.label_current_position_dialog_gps_1)
                .setNegativeButton(R.string.label_current_position_dialog_gps_do_not_switch, this::onKeepGpsOffClicked)
                .setPositiveButton(R.string.label_current_position_dialog_gps_switch, this::onOpenGpsSettingsClicked)
                .setCancelable(false)
                .create();
        gpsSettingsDialog.show();
        // Buttons are recoloured after show(), because an AlertDialog creates its buttons only
        // when shown.
        gpsSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        gpsSettingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
    }

    public final void showLocalizationDialog() {
        ErrorLogger.log("Show localization dialog");
        // A new dialog replaces the field on each call; its views are looked up after show(), once
        // the layout exists.
        localizationDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setView(R.layout.current_position_dialog)
                .create();
        localizationDialog.show();
        TextView cancelTextView = localizationDialog.findViewById(R.id.cpd_tv_cancel);
        TextView useCoarseTextView = localizationDialog.findViewById(R.id.cpd_tv_use_coarse);
        cancelTextView.setOnClickListener(this::onCancelLocalizationClicked);
        useCoarseTextView.setOnClickListener(StopListGpsActivity::onUseCoarseClicked);
    }

    /**
     * Without permission this does nothing, and the callback receives no fixes.
     */
    public final void requestLocationUpdates() {
        if (LocationHelper.hasLocationPermission(getApplicationContext())) {
            locationBridge.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    public final void stopLocationUpdates() {
        locationBridge.removeLocationUpdates(locationCallback);
    }
    
    @Override
    public void log(String logm) {
      
    }

    @Override
    public void onCoordinatesLoadError() {
       
    }

    /**
     * gpsSortMode is never set back to false here; search is turned off while nearest-stop sorting
     * is shown.
     */
    public final void switchToGpsSorting() {
    	if (JaltevikApp.getCityModel() instanceof FavoritesListModel) gpsSortMode = true;

        initStopsList();
        JaltevikApp.logMessage("Stoplist onClick btnMode sortGPS");
        JaltevikApp.getCityModel().getSearchProvider().setEnabled(false);
    }

    @Override
    public void onDbVersionChanged(int page) {
     
    }

    @Override
    public void openMap(Callback callback) {
      
    }

    @Override
    public void onFavoritesChanged() {
      
    }

    @Override
    public void onHistoryChanged() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.appInverted ?
                R.layout.stoplistgps : R.layout.stoplistgps_dark);

        // The request and bridge are built before anything can call requestLocationUpdates or
        // stopLocationUpdates, which use them.
        this.locationRequest = new LocationRequest2();
        locationRequest.setInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationBridge = new LocationServicesBridge(getApplicationContext());

        ThemeHelper.applyTheme(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setTitle(R.string.label_nearest_stops);

        // Without permission, sorting waits for onRequestPermissionsResult; with it, sorting
        // starts now and updates start in onResume.
        if (!LocationHelper.hasLocationPermission(getApplicationContext())) {
            hasPermission = false;
            LocationHelper.requestLocationPermission(this);
        } else {
            hasPermission = true;
            switchToGpsSorting();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stoplist_gps, menu);

        MenuItem mapItem = menu.findItem(R.id.action_map);
        // The map entry is hidden when offline.
        if (!DebugLog.isOnline(getApplicationContext())) {
            mapItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_map) {
            JaltevikApp.logMessage("Stoplist onClick btnMapa");
            // Coordinates are sent in millionths of a degree, e.g. longitude 21.012345 becomes
            // 21012345. Integer.MIN_VALUE marks that no fix is available yet. The map opens only
            // if MainActivity exists and checkGpsStops(true) returns true.
            Intent intent = new Intent(this, gpsSortMode ? MyMapActivity2.class : MyMapActivity.class);
            if (lastLocation == null) {
                intent.putExtra("x", Integer.MIN_VALUE);
                intent.putExtra("y", Integer.MIN_VALUE);
            } else {
                intent.putExtra("x", (int) (lastLocation.getLongitude() * 1E6));
                intent.putExtra("y", (int) (lastLocation.getLatitude() * 1E6));
            }
            intent.putExtra("mapmode", 6);
            if (MainActivity.getInstance() != null && MainActivity.getInstance().checkGpsStops(true)) startActivity(intent);

            return true;

        } else if (id == android.R.id.home) {
            // After navigating up, control still falls through to the superclass handler.
            NavUtils.navigateUpFromSameTask(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the listener role back, choosing by the current city model type rather than by
        // gpsSortMode. Updates stop whether or not permission was held.
        if (hasPermission) {
        	if (JaltevikApp.getCityModel() instanceof FavoritesListModel) {
        		JaltevikApp.getTr2Model().setDatabase(MainActivity.getInstance());
        	} else {
	            JaltevikApp.getTransitDataModel().listener = MainActivity.getInstance();
        	}
        }
        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	DebugLog.log("StopListGpsActivity->", "onRequestPermissionsResult");
    	

        if (requestCode == LocationHelper.REQUEST_CODE) {
            // An empty grantResults counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                switchToGpsSorting();
                checkLocationAndStart();

            } else {
                Toast.makeText(getApplicationContext(), R.string.rtp_fine_location_stop_list_gps_toast, Toast.LENGTH_LONG).show();
                hasPermission = false;
                // After a denial the screen finishes through finishOnPermissionDenied, via
                // LocationHelper's denial handling.
                LocationHelper.handlePermissionDenied(this, this::finishOnPermissionDenied);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming with permission restarts updates and shows the matching dialog again, for
        // instance after returning from location settings.
        if (LocationHelper.hasLocationPermission(getApplicationContext())) {
            checkLocationAndStart();
        }
    }
}
