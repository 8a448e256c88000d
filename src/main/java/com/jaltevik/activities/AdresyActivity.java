/*
 * Lets the user type or pick a street address and city, geocodes it over HTTP and returns the
 * found point to the calling map screen. setupViews wires a history list from the local database
 * and a search button, and both paths end in startGeocode, which runs a GeocodeTask. The task
 * shows a spinner in onPreExecute and fetches and parses JSON off the UI thread. In onPostExecute
 * it either applies the single result or asks the user to choose one. applyGeocodeResult builds
 * the result intent, validates the point, stores it for the map screen, saves the typed address to
 * history and finishes.
 */
package com.jaltevik.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.ThemeHelper;
import com.jaltevik.DebugLog;
import com.jaltevik.ErrorLogger;
import com.jaltevik.TransportDatabase;
import com.jaltevik.GeoPoint;
import com.jaltevik.MapPointValidator;
import com.jaltevik.trcommon.UtilsCommon;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AdresyActivity extends BaseActivity {
	/**
	 * Static, so the last typed address and city outlive this activity and refill the fields the
	 * next time it opens; a null savedCity means no search has been made yet in this process.
	 */
	public static String savedAddress = "";
	public static String savedCity;
	public TextView searchButton;
	public EditText addressField;
	public EditText cityField;
	public ListView historyList;
	public boolean secondMapMode = false;
	/**
	 * The mapmode value this activity was started with; it is handed back unchanged to setResult,
	 * so the caller can tell which request the result answers.
	 */
	public int resultCode;
	public Toolbar toolbar;
	/**
	 * Set in GeocodeTask.onPreExecute and dismissed and cleared in onPostExecute, so it is
	 * non-null only while a lookup is running.
	 */
	public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JaltevikApp.logMessage("Adresy initialize");

		setContentView(MainActivity.appInverted ? R.layout.adresy : R.layout.adresy_dark);

        ThemeHelper.applyTheme(this);

        // The starting intent must carry extras holding a mapmode int; modes 12 and 13 send the
        // chosen point to the second map screen instead of the first.
        Bundle extras = getIntent().getExtras();
		resultCode = extras.getInt("mapmode");
		secondMapMode = (12 == resultCode || 13 == resultCode);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.layout_adresy_get_address);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupViews();
    }

	public void setupViews() {
		final SQLiteDatabase db = TransportDatabase.getInstance(this).getReadableDatabase();
		// History rows for the current city only, in their stored nr order; the _id column is
		// needed by the cursor adapter.
		Cursor adresyCursor = db.rawQuery("SELECT _id, adres, miasto FROM adresy WHERE id_miasto=" + MainActivity.getCityId() + " ORDER BY nr", null);

		adresyCursor.getCount();

		// Ties the cursor to this activity's lifecycle, and the adapter keeps the same cursor so
		// requery can refresh the list later.
		startManagingCursor(adresyCursor);

		historyList = findViewById(R.id.adresy_listView);

		// The from-column names are read from string resources, so those strings must equal the
		// query's column names for the rows to show the address and city.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
								MainActivity.appInverted ? R.layout.adresy_list_item : R.layout.adresy_list_item_dark ,
								adresyCursor,
								new String[] { getString(R.string.label_address), getString(R.string.label_city) },
								new int[] { android.R.id.text1, android.R.id.text2 }
							);

		historyList.setAdapter(adapter);

		addressField = findViewById(R.id.adresy_adres);
		cityField = findViewById(R.id.adresy_miasto);

		searchButton = findViewById(R.id.adresy_btnOK);

		final MainActivity mainActivity = MainActivity.getInstance();

		// Picking a history row copies its two texts into the fields and runs the same search as
		// the button, including its empty-field check.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				String adresHistory = ((TextView)v.findViewById(android.R.id.text1)).getText().toString();
				String miastoHistory = ((TextView)v.findViewById(android.R.id.text2)).getText().toString();

				addressField.setText(adresHistory);
				cityField.setText(miastoHistory);

				searchButton.performClick();
			}
		});

		registerForContextMenu(historyList);
		addressField.setText(savedAddress);
		// Before any search has been made, the city field defaults to the main screen's current
		// city name.
		cityField.setText((null == savedCity) ? mainActivity.getCityName() : savedCity);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are stored before the empty check, so even an empty entry is what the
				// fields show when the activity opens again.
				savedAddress = addressField.getText().toString().trim();
				savedCity = cityField.getText().toString().trim();
				if (0 != savedCity.length() && 0 != savedAddress.length()) {
					startGeocode(savedAddress, savedCity);
				} else {
					Toast.makeText(
							AdresyActivity.this,
							getString(R.string.toast_address_enter_address_and_city),
							Toast.LENGTH_SHORT
					).show();
				}
			}
		});
	}

	/**
	 * A new task is created for each call because an AsyncTask instance can be executed only once.
	 */
	public final void startGeocode(String address, String city) {
		new GeocodeTask(address, city).execute(new Void[0]);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The only context item wipes every saved address for the current city; requery then
		// reloads the list from the database.
		menu.add(0, 0, 0, getString(R.string.menu_address_label_action_clear_list)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				TransportDatabase.getInstance(AdresyActivity.this).deleteAddresses(MainActivity.getCityId());
				((SimpleCursorAdapter) historyList.getAdapter()).getCursor().requery();
				return true;
			}
		});
	}

    /* Options menu */

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			/* Home */
			case android.R.id.home:
                ThemeHelper.applyTheme(AdresyActivity.this);
				// Closes this screen without setting a result; the call still falls through to
				// super.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One geocoding request for a fixed address and city; onPreExecute and onPostExecute run on
	 * the UI thread around doInBackground, which runs on a worker thread and returns null on any
	 * failure.
	 */
	public class GeocodeTask extends AsyncTask<Void, Void, JSONObject> {
		public String address;
		public String city;

		public GeocodeTask(String address, String city) {
			this.address = address;
			this.city = city;
		}

		/* Toasts have to be shown on the UI thread */
		private void showToast(final int resId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AdresyActivity.this, resId, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public JSONObject doInBackground(Void... params) {
			JSONObject geoCode = null;

			ErrorLogger.debug("GeoAsyncTask, doInBackground");

			try {
				// The same 10-second limit is used for connecting and for each wait while reading.
				int timeout = 10000; //ms

				// The address and city are form-encoded, "&" and "+" included, so "ul. Łódzka"
				// goes out as "ul.+%C5%81%C3%B3dzka".
				URL url = new URL(UtilsCommon.geocodeUrl + "?sensor=false&region=pl&address="
						+ URLEncoder.encode(address + "," + city, "UTF-8"));

				URLConnection connection;
				connection = url.openConnection();
				connection.setUseCaches(false);
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.connect();

				/* Read response from Google Maps API */
				byte[] buffer = new byte[50 * 1024];

				// readFully tries to fill all 51200 bytes and throws EOFException when the stream
				// ends first; for any reply shorter than that this is the normal way out, and the
				// bytes after the reply stay zero.
				try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
					in.readFully(buffer);
				} catch (EOFException consumed) {
					/* Ignore exception */
				}

				// Decoded with the platform default charset, with the trailing zero bytes
				// included.
				String stringJson = new String(buffer);
				try {
					geoCode = new JSONObject(stringJson);
				} catch (JSONException consumed) {
					showToast(R.string.toast_address_google_maps_reading_error);
					geoCode = null;
				}
			} catch (SocketTimeoutException tex) {
				showToast(R.string.toast_address_google_maps_not_responding);
			} catch (Exception ex) {
				showToast(R.string.toast_address_google_maps_connection_error);
			}
			return geoCode;
		}

		@Override
		public void onPostExecute(final JSONObject geoCode) {
			super.onPostExecute(geoCode);

			/* Remove progress dialog */
			progressDialog.dismiss();
			progressDialog = null;

			// A null result has already been reported by a toast from doInBackground.
			if (null == geoCode)
				return;

			try {
				String status = geoCode.get("status").toString();

				ErrorLogger.debug("GeoAsyncTask onPostExecute status = " + status);

				if (status.equals("OK")) {
					int resultsCount = geoCode.getJSONArray("results").length();
					// Exactly one match is applied at once; any other count goes to a chooser
					// dialog that lists each formatted address.
					if (1 == resultsCount) {
						DebugLog.log("AdresyActivity->", "GeoAsyncTask.onPostExecute before useAddress");
						applyGeocodeResult(geoCode, 0, address, city);
					} else {
						String[] addresses = new String[resultsCount];
						for (int i = 0; i < resultsCount; i++) {
							// Only the displayed text swaps Poland for Polska; applyGeocodeResult
							// reads formatted_address afresh from the JSON.
							addresses[i] = ((JSONObject) geoCode.getJSONArray("results").get(i)).getString("formatted_address").replace("Poland", "Polska");
						}
						new AlertDialog.Builder(AdresyActivity.this)
								.setItems(addresses, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
                                            // which is the tapped row index, and the rows were
                                            // built in the same order as the results array, so it
                                            // selects the matching result.
                                            applyGeocodeResult(geoCode, which, GeocodeTask.this.address, GeocodeTask.this.city);
										} catch (JSONException consumed) {
											Toast.makeText(AdresyActivity.this, R.string.toast_address_date_format_error_2, Toast.LENGTH_SHORT).show();
										}
									}
								})
								.setTitle(R.string.dialog_address_title)
								.show();
					}
				} else {
					// Statuses other than OK and these four end with no message.
					if (status.equals("ZERO_RESULTS")) {
						Toast.makeText(AdresyActivity.this, R.string.toast_address_not_known_gm, Toast.LENGTH_SHORT).show();
					}
					if (status.equals("OVER_QUERY_LIMIT")) {
						Toast.makeText(AdresyActivity.this, R.string.toast_address_to_much_gm, Toast.LENGTH_SHORT).show();
					}
					if (status.equals("REQUEST_DENIED")) {
						Toast.makeText(AdresyActivity.this, R.string.toast_address_rejected_gm, Toast.LENGTH_SHORT).show();
					}
					if (status.equals("INVALID_REQUEST")) {
						Toast.makeText(AdresyActivity.this, R.string.toast_address_error_ask_gm, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException ex) {
				// Reached when status or results is missing or has the wrong type.
				Toast.makeText(AdresyActivity.this, R.string.toast_address_date_format_error_1, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(AdresyActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.progress_address_checking));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Reads result number selectResult from the reply and, if checkGpsStops(true) allows it, sends
	 * it back to the caller. Coordinates become integer millionths of a degree, truncated toward
	 * zero: lat 52.2296756 gives 52229675. Throws JSONException when any expected key is missing.
	 */
	public final void applyGeocodeResult(JSONObject geoCode, int selectResult, String address, String city) throws JSONException {
		String googleAddress = ((JSONObject) geoCode.getJSONArray("results").get(selectResult)).getString("formatted_address");
		int lon = (int) (1e6 * ((JSONObject) geoCode.getJSONArray("results").get(selectResult)).getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
		int lat = (int) (1e6 * ((JSONObject) geoCode.getJSONArray("results").get(selectResult)).getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
		boolean approximate =  (((JSONObject) geoCode.getJSONArray("results").get(selectResult)).getJSONObject("geometry").getString("location_type")).equals("APPROXIMATE");

		MainActivity mainActivity = MainActivity.getInstance();
		// When this returns false, nothing is returned and the activity stays open with no
		// message.
		if (mainActivity.checkGpsStops(true)) {
			Intent result = new Intent();

			result.putExtra("address", address);
			result.putExtra("title", getString(R.string.label_address_localization) + googleAddress);
			// Replaces the address extra put above, so the caller receives the formatted address
			// from the reply rather than the typed text.
			result.putExtra("address", googleAddress);
			result.putExtra("mapmode", 5);
			result.putExtra("x", lon);
			// x holds the longitude and y the latitude, both in millionths of a degree.
			result.putExtra("y", lat);

			if (approximate) {
				result.putExtra("toast", getString(R.string.toast_address_worning_approximate_location));
			}
			MapPointValidator point = new MapPointValidator();
			StringBuilder errorString = new StringBuilder();
			// The validator writes its reason into errorString when it returns false.
			boolean checkPoint = point.validate(lon, lat, errorString);

			if (checkPoint) {

				if (secondMapMode) {
					// The second map screen takes degrees, so the integers are divided back by
					// 1e6.
					MyMapActivity2.selectedPosition = new GeoPoint(lat / 1e6, lon / 1e6);
				} else {
					MyMapActivity.routeA = point;
				}

				// History keeps the typed address and city, not the reply's formatted address, so
				// picking the row later repeats the same query.
				TransportDatabase.getInstance(AdresyActivity.this).addAddress(MainActivity.getCityId(), address, city);

				// Returns with the same code the activity was started with.
				setResult(resultCode, result);
				finish();
			} else {
				Toast.makeText(
						AdresyActivity.this,
						errorString.toString(),
						Toast.LENGTH_LONG
				).show();
			}
		}
	}

}
