/*
 * Lets the user tick up to five stops nearest a position and returns their permanent ids, with
 * that position, to the calling screen. The position is either a map point passed in the intent,
 * or the latest fix from high-accuracy location updates delivered through LocationServicesBridge
 * to locationCallback. Each fix more accurate than 50 m calls showNearbyStops, which fills the
 * list, pre-ticks the first three rows and stops the updates. The selected array is shared by the
 * activity and StopListAdapter and is indexed like stops. Save returns the ticked stops; back and
 * home ask before discarding any ticks.
 */
package com.jaltevik.tracks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationRequest;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.DebugLog;
import com.jaltevik.ErrorLogger;
import com.jaltevik.NearbyStops;
import com.jaltevik.PatternInfo;
import com.jaltevik.Stop;
import com.jaltevik.ThemeHelper;
import com.jaltevik.LocationAvailability;
import com.jaltevik.LocationRequest2;
import com.jaltevik.LocationResult;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.utils.LocationHelper;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import pl.obsalix.msb.location.LocationCallback;
import pl.obsalix.msb.location.LocationServicesBridge;

public class NewCurrentPositionActivity extends AppCompatActivity {
    private static final String TAG = "NewCurrentPositionActivity->";

    public ListView listView;
    public LocationServicesBridge locationBridge;
    public LocationRequest2 locationRequest; // Stores parameters for location update requests.
    /**
     * Set from the map extras in onCreate, or replaced by each non-null fix in onLocationResult;
     * it is the position searched around and sent back as "x" and "y".
     */
    public Location location;

    /**
     * Null until showNearbyStops runs; onResume treats null as "list not built yet".
     */
    public List<Stop> stops;
    /**
     * One flag per entry of stops, at the same index; toggled by the adapter and read by
     * countSelected and returnSelectedStops.
     */
    public boolean[] selected;

    public AlertDialog gpsDialog;
    public AlertDialog currentPositionDialog;
    /**
     * Gates showNearbyStops: without it set, a fix does not build the list.
     */
    public boolean gpsEnabled = false;
    /**
     * Stops subscribeGps from registering the callback twice; unsubscribeGps clears it.
     */
    public boolean subscribed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set contentView before ThemeHelper.apply()
        setContentView(MainActivity.appInverted ? R.layout.current_position_layout : R.layout.current_position_layout_dark);

        ThemeHelper.applyTheme(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.label_current_position_your_position);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        /* Set up the location request. */
        locationRequest = new LocationRequest2();
        // Desired interval for active location updates, in milliseconds.
        locationRequest.setInterval(1000L);

        // High accuracy fits onLocationResult, which only uses fixes with accuracy under 50 m.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        locationBridge = new LocationServicesBridge(getApplicationContext());

        listView = (ListView) findViewById(R.id.cpl_lv);
        // A point picked on the map comes as "x" (longitude) and "y" (latitude) in degrees and
        // stands for the position: its nearest stops are listed without a fix.
        if (getIntent().hasExtra("x")) {
            location = new Location("map");
            // A missing "x" or "y" extra reads as 0. No accuracy is set, so showNearbyStops
            // reports 0 m for a map point.
            location.setLongitude(getIntent().getDoubleExtra("x", 0));
            location.setLatitude(getIntent().getDoubleExtra("y", 0));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The map path needs neither permission nor location services: gpsEnabled is forced true
        // so showNearbyStops passes its gate, and the return skips the permission and dialog logic
        // below.
        if (getIntent().hasExtra("x")) {
            if (stops == null) {
                gpsEnabled = true;
                showNearbyStops();
            }
            return;
        }

        // Without permission the request is made here; a grant is handled in
        // onRequestPermissionsResult, which subscribes.
        if (!LocationHelper.hasLocationPermission(getApplicationContext())) {
            LocationHelper.requestLocationPermission(this);
        } else if (stops == null) {
            // Once the stops are listed, a return to the screen keeps them and the ticks as they are.
            subscribeGps();

            if (!LocationHelper.isLocationEnabled(getApplicationContext())) {

                gpsEnabled = false;

                // As with the position dialog below, one left showing is not stacked again.
                if (gpsDialog == null || !gpsDialog.isShowing()) {
                    showGpsDialog();
                }
            } else {// ok

                gpsEnabled = true;
                // currentPositionDialog acts as a waiting screen until an accurate fix arrives;
                // showNearbyStops dismisses it.
                if (currentPositionDialog == null) {

                    showCoarseDialog();
                } else if (!currentPositionDialog.isShowing()) {

                    showCoarseDialog();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the callback so no fix reaches this activity after it is destroyed.
        unsubscribeGps();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * With no ticks, including before the list exists (countSelected is 0 when selected is null),
     * the activity finishes at once without a result.
     */
    public final void confirmDiscard() {

        if (countSelected() > 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.track_options_discard)
                    .setCancelable(false)
                    .setNegativeButton(R.string.label_Cancel, (dialog1, which) -> {
                        dismissDialog(dialog1, which);
                    })
                    .setPositiveButton(R.string.label_Discard, (dialog1, which) -> {
                        onDiscardClick(dialog1, which);
                    })
                    .show();
            // AlertDialog creates its buttons only on show(), so the colours are set after show()
            // here and in showGpsDialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));


        } else {
            finish();
        }

    }


    /**
     * Finishes without calling setResult, so the caller gets no stops.
     */
    private void onDiscardClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_options_dialog, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save returns only when at least one stop is ticked; otherwise a toast asks for one.
        if (id == R.id.action_dialog_save) {
            if (countSelected() > 0) {
                returnSelectedStops();
            } else {
                Toast.makeText(getApplicationContext(), R.string.toast_current_position_pick_one_stop, Toast.LENGTH_LONG).show();
            }
        } else if (id == android.R.id.home) {
            confirmDiscard();
        }

        return super.onOptionsItemSelected(item);
    }


    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Reached when the user declines to open settings: if location is on anyway and
     * DebugLog.canContinue allows it, the waiting dialog follows; otherwise the activity closes.
     */
    private void onGpsKeepClick(DialogInterface dialog, int which) {

        gpsDialog.dismiss();
        if (LocationHelper.isLocationEnabled(getApplicationContext())) {// ok

            if (DebugLog.canContinue(NewCurrentPositionActivity.this)) {

                gpsEnabled = true;
                showCoarseDialog();
            } else {

                finish();
            }
        } else {

            finish();
        }
    }

    /**
     * Opens the system location settings and dismisses the dialog. With stops still null, the next
     * onResume checks location services again and shows either this dialog or the waiting dialog.
     */
    private void onGpsSwitchClick(DialogInterface dialog, int which) {

        Toast.makeText(NewCurrentPositionActivity.this, getString(R.string.toast_current_position_turn_on_gps_and_back), Toast.LENGTH_LONG).show();
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        // return
        gpsDialog.dismiss();
        gpsEnabled = false;
    }


    /**
     * Cancel in the waiting dialog closes the activity without a result.
     */
    private void onCancelClick(View view) {

        currentPositionDialog.dismiss();
        finish();
    }

    public static void onCoarseClick(View view) {
        // Coarse position is not handled; the click does nothing.
    }


    /**
     * Counts true flags; e.g. {true, false, true} gives 2.
     */
    public final int countSelected() {
        int result = 0;
        if (selected != null) {
            for (boolean b : selected) {
                if (b)
                    result++;
            }
        }
        return result;
    }


    /**
     * Callers reach this only after location is set, from the map extras or from a fix.
     */
    public void showNearbyStops() {


        if (gpsEnabled) {

            if (gpsDialog != null) {
                gpsDialog.dismiss();
            }

            if (currentPositionDialog != null) {
                currentPositionDialog.dismiss();
            }


            // The cast truncates, e.g. 23.7 m is shown as 23.
            int gpsAccuracy = (int) location.getAccuracy();

            Toast.makeText(NewCurrentPositionActivity.this, getString(R.string.toast_current_position_accuracy) + gpsAccuracy + getMetersLabel(gpsAccuracy), Toast.LENGTH_SHORT).show();


            List<Stop> nearbyStops = NearbyStops.findNear(JaltevikApp.getTr2Model(),
                    location);

            // E.g. 8 stops found gives 5 rows with rows 0 to 2 ticked; 2 found gives 2 rows, both
            // ticked.
            int boxCount = Math.min(5, nearbyStops.size());
            selected = new boolean[boxCount];
            // preselect nearest 3 stops
            for (int i = 0; i < boxCount; i++) {
                if (i < 3) selected[i] = true;
            }

            // subList is a view of nearbyStops, not a copy.
            stops = nearbyStops.subList(0, boxCount);
            StopListAdapter adapter = new StopListAdapter(NewCurrentPositionActivity.this, stops);

            listView.setAdapter(adapter);

            // Stops further fixes so the list and its ticks are not rebuilt under the user.
            unsubscribeGps();
        }
    }

    /**
     * Returns the meters label in the grammatical form matching the given number.
     */
    public final String getMetersLabel(int meters) {
        // Only the last digit and exactly 12, 13 and 14 decide the form: 3 and 22 give the 234
        // form; 13, 25 and 0 give the 567 form.
        final int lastDigit = meters % 10;
        if ((lastDigit == 2 || lastDigit == 3 || lastDigit == 4) && meters != 12 && meters != 13 && meters != 14) {

            return getString(R.string.label_current_position_234_meters);
        } else {

            return getString(R.string.label_current_position_567_meters);
        }

    }


    /**
     * Returns Unit so it can be passed as this::finishActivity where a Kotlin function returning
     * Unit is expected.
     */
    public final Unit finishActivity() {

        finish();
        return Unit.INSTANCE;
    }

    /**
     * Returns the selected stops and the current position to the caller.
     */
    public final void returnSelectedStops() {
        Intent intent = new Intent();
        // Extras are numbered over ticked rows only: {true, false, true} gives "p0" for row 0 and
        // "p1" for row 2.
        int count = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                intent.putExtra("p" + count, stops.get(i).getPermanentId());
                count++;
            }
        }
        intent.putExtra("x", location.getLongitude());
        intent.putExtra("y", location.getLatitude());
        // The address from the starting intent is passed through unchanged; it is null when
        // absent.
        intent.putExtra("address", getIntent().getStringExtra("address"));
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * List of nearest stops.
     */
    public class StopListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public List<Stop> stops;

        public StopListAdapter(Context context, List<Stop> stops) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.stops = stops;
        }


        /**
         * Toggles the check status of the item.
         */
        private void toggleItem(int index, View view) {
            // Flips the shared flag and mirrors it on the clicked checkbox; index is the row
            // position.
            selected[index] = !selected[index];
            ((CheckBox) view).setChecked(selected[index]);
        }


        @Override
        public int getCount() {
            return stops.size();
        }

        @Override
        public Stop getItem(int position) {
            return stops.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; the list is never reordered while shown.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            StopViewHolder holder = null;

            Stop stop = getItem(position);

            // A recycled row keeps its holder in the tag, so child views are looked up only when a
            // row is inflated.
            if (convertView != null) {
                holder = (StopViewHolder) convertView.getTag();
            } else {
                int layout;
                layout = MainActivity.appInverted ? R.layout.current_position_list_item : R.layout.current_position_list_item_dark;
                convertView = inflater.inflate(layout, parent, false);

                holder = new StopViewHolder(
                        (TextView) convertView.findViewById(R.id.cpli_tv_stop_name),
                        (TextView) convertView.findViewById(R.id.cpli_tv_lines),
                        (ImageView) convertView.findViewById(R.id.cpli_iv_icon),
                        (TextView) convertView.findViewById(R.id.cpli_tv_distance),
                        (CheckBox) convertView.findViewById(R.id.cpli_cb_check)
                );
                convertView.setTag(holder);
            }

            // name
            holder.nameView.setText(UtilsCommon.formatName(stop.getName()));


            // DISTANCE
            DecimalFormat df = new DecimalFormat("#.# km");
            // Distance divided by 1e3 for kilometres: 1260 becomes "1.3 km" and 2000 becomes "2
            // km", since the fraction digit is optional.
            String dist = df.format(stop.distance / 1e3);

            holder.distanceView.setText(dist);


            // Icon
            holder.iconView.setImageResource(stop.favorite ? R.drawable.ic_symbol_przystanek_ulubiony : R.drawable.ic_symbol_przystanek);


            // lines
            // Get the unique set of line names for lines passing through stop.
            List<PatternInfo> patterns = JaltevikApp.getTr2Model().getDeparturesForStop(stop.stopIndex);
            int listSize = patterns.size();
            StringBuilder builder = new StringBuilder();
            Set<String> lineSet = new HashSet<>();
            int addedLineNumbers = 0;
            for (int k = 0; k < listSize; k++) {
                if (lineSet.add(patterns.get(k).line.number)) {
                    builder.append(patterns.get(k).line.number);
                    builder.append(" · ");
                    addedLineNumbers++;
                }
            }
            // Drops the trailing three-character " · " separator; skipped when no line was added
            // so an empty builder is not cut.
            if (addedLineNumbers > 0) builder.delete(builder.length() - 3, builder.length());
            holder.linesView.setText(builder.toString());


            // Set on every bind because a recycled checkbox still shows the previous row's state.
            holder.checkBox.setChecked(selected[position]);
            // The listener is replaced on each bind so a recycled checkbox toggles its current
            // position, not the one it was first made for.
            holder.checkBox.setOnClickListener((v) -> {
                toggleItem(position, v);
            });


            return convertView;
        }
    }


    /**
     * ListView trick.
     */
    public static class StopViewHolder {
        /**
         * Holds a row's child views; getView stores it in the row's tag.
         */
        public TextView nameView;
        public TextView linesView;
        public ImageView iconView;
        public TextView distanceView;
        public CheckBox checkBox;

        public StopViewHolder(TextView nameView, TextView linesView, ImageView iconView, TextView distanceView, CheckBox checkBox) {
            this.nameView = nameView;
            this.linesView = linesView;
            this.iconView = iconView;
            this.distanceView = distanceView;
            this.checkBox = checkBox;
        }

    }

    // Handles the user response to a permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.log(TAG, "onRequestPermissionsResult");

        // Only results for LocationHelper.REQUEST_CODE are handled; other codes are ignored.
        if (requestCode == LocationHelper.REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Success. The user has accepted the permission request. Request
                // the location updates.
                subscribeGps();
            } else {

                // Permission denied.

                Toast.makeText(getApplicationContext(), R.string.rtp_fine_location_stop_list_gps_toast, Toast.LENGTH_LONG).show();

                // Handing finishActivity to LocationHelper lets it close this activity.
                LocationHelper.handlePermissionDenied(this, this::finishActivity);


            }
        }
    }

    /**
     * Handles the location updates.
     */
    public LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            ErrorLogger.log("onLocationAvailability: is available " + availability.isLocationAvailable());

            // When location becomes unavailable the activity stops updates and closes without a
            // result.
            if (!availability.isLocationAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.locationPermissionsRationaleTitle, Toast.LENGTH_SHORT).show();
                unsubscribeGps();
                finish();
            }
            super.onLocationAvailability(availability);
        }

        /**
         * Called when a new location is available.
         *
         * @param locationResult Result object containing new location.
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {

            Location newLastLocation = locationResult.getLastLocation();

            ErrorLogger.log("onLocationResult: newLastLocation = " + newLastLocation);

            if (newLastLocation != null) {
                // Every non-null fix is stored, even an inaccurate one, but only an accurate one
                // builds the list.
                location = newLastLocation;

                // E.g. accuracy 35 m lists the stops; 80 m keeps waiting for a better fix.
                if (location.getAccuracy() < 50.0) {
                    showNearbyStops();
                }
            }

        }

    };

    public final void showGpsDialog() {
        // Not cancelable, so the user must pick one of the two buttons.
        gpsDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.label_current_position_your_position)
                .setMessage(R.string.label_current_position_dialog_gps_1)
                .setNegativeButton(R.string.label_current_position_dialog_gps_do_not_switch, (dialog, which) -> {
                    onGpsKeepClick(dialog, which);
                })
                .setPositiveButton(R.string.label_current_position_dialog_gps_switch, (dialog, which) -> {
                    onGpsSwitchClick(dialog, which);
                })
                .setCancelable(false)
                .create();
        gpsDialog.show();

        gpsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
        gpsDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));

    }

    public final void showCoarseDialog() {
        // Not cancelable: the user leaves it only by a fix arriving or Cancel.
        currentPositionDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setView(R.layout.current_position_dialog)
                .setCancelable(false)
                .create();
        currentPositionDialog.show();

        TextView tvCancel;
        TextView tvCoarse;

        // The views are looked up after show(), once the layout given to setView has been
        // inflated.
        tvCancel = (TextView) currentPositionDialog.findViewById(R.id.cpd_tv_cancel);
        tvCoarse = (TextView) currentPositionDialog.findViewById(R.id.cpd_tv_use_coarse);

        tvCancel.setOnClickListener(v -> {
            onCancelClick(v);
        });
        tvCoarse.setOnClickListener(v -> {
            onCoarseClick(v);
        });
    }

    public void subscribeGps() {
        // Subscribe only once, and only when the app has the location permission.
        if (LocationHelper.hasLocationPermission(getApplicationContext())) {
            // Registers once per subscription; unsubscribeGps allows a later new one.
            if (!subscribed) {
                locationBridge.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                subscribed = true;
            }
        }
    }

    public void unsubscribeGps() {

        ErrorLogger.log("unsubscribeGPS");
        // Removal runs even if nothing was registered, as on the map path, and always clears
        // subscribed.
        locationBridge.removeLocationUpdates(locationCallback);
        subscribed = false;
    }


}
