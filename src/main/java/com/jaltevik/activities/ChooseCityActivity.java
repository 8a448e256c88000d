/*
 * Shows every city from the local database except id 9999 as a single-choice list, sorted by name
 * in Polish letter order, with the current city checked. Tapping a row saves the city name in
 * preferences, makes the main screen reload and load that city's database at the city's stored map
 * position, records a tracking event and closes. The home button closes with a different event.
 * CityEntry holds one row's id, name, code and coordinates, and CityAdapter renders the names and
 * finds the current city's row.
 */
package com.jaltevik.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.ThemeHelper;
import com.jaltevik.ErrorLogger;
import com.jaltevik.TransportDatabase;
import com.jaltevik.utils.TrackingEvent;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ChooseCityActivity extends BaseActivity {
	/**
	 * Filled once in onCreate and sorted there; clicked positions index straight into it, and the
	 * adapter shares the same list.
	 */
	public ArrayList<CityEntry> cities;
	public ListView cityList;
	public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MainActivity.appInverted ? R.layout.choose_city : R.layout.choose_city_dark);

        /* Toolbar decoration */
        Toolbar t = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(t);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        t.setTitle(R.string.label_select_city);

        ThemeHelper.applyTheme(ChooseCityActivity.this);

        cityList = (ListView)findViewById(R.id.cc_lv);
        cityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final SQLiteDatabase db = TransportDatabase.getInstance(this).getReadableDatabase();
        Cursor miastaCursor = db.rawQuery("SELECT _id, nazwa, kod, gps, wspx, wspy, dbversion FROM miasto WHERE _id<>9999", new String[] {});

        cities = new ArrayList<CityEntry>();

        // moveToFirst returns false on an empty result, which leaves the list empty.
        if (miastaCursor.moveToFirst()) {
            while (!miastaCursor.isAfterLast()) {
                cities.add(new CityEntry(miastaCursor.getInt(0),
                        miastaCursor.getString(1),
                        miastaCursor.getString(2),
                        miastaCursor.getInt(3),
                        miastaCursor.getInt(4),
                        miastaCursor.getInt(5),
                        miastaCursor.getInt(6)
                ));
                miastaCursor.moveToNext();
            }
        }
        miastaCursor.close();
        // The RuleBasedCollator is built when the comparator object is created, so a
        // ParseException from the rules is thrown before sorting starts, and the list then keeps
        // query order.
        try {
            /* Sort city names with Polish collation rules */
            Collections.sort(cities, new Comparator<CityEntry>() {
                public RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(new Locale("en", "US"));
                // Each & anchors a base letter and each < makes the next letter sort just after it
                // as a letter of its own, so Lublin < Łódź < Malbork, and ą, ć, ę, ń, ó, ś follow
                // their base letters the same way, with ź and then ż after z.
                public final String rules = collator.getRules()
                        + "& a, A < \u0105, \u0104 < b, B & c, C < \u0107, \u0106 < d, D & e, E < \u0119, \u0118 < f, F & l, L < \u0142, \u0141 < m, M < n, N < \u0144, \u0143 < o, O < \u00F3, \u00D3 < p, P & s, S < \u015B, \u015A < t, T & z, Z < \u017A, \u0179 < \u017C, \u017B";
                public RuleBasedCollator ruleCollator = new RuleBasedCollator(rules);

                @Override
                public int compare(CityEntry a, CityEntry b) {
                    return ruleCollator.compare(a.getName(), b.getName());
                }
            });
        } catch (ParseException ex) {
            ErrorLogger.logException(ex);
        }

        CityAdapter adapter = new CityAdapter(ChooseCityActivity.this, cities);
        cityList.setAdapter(adapter);
        // Gives -1 when the current city id is not in the list.
        int checkPosition = adapter.findSelectedPosition();
        cityList.setSelection(checkPosition);
        // Checks the current city's row in the single-choice list and scrolls to it.
        cityList.setItemChecked(checkPosition, true);

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // History is cleared on every pick, even when the same city is chosen again.
                JaltevikApp.getCityModel().clearHistory();

                int newCityId = cities.get(position).getId();
                String newCityCode = cities.get(position).getCode();

                JaltevikApp.logMessage("newmiasto = " + newCityId + " " + newCityCode);

                // Saved under miasto_nazwa whichever branch runs below; apply writes it in the
                // background.
                prefs.edit().putString("miasto_nazwa", cities.get(position).getName()).apply(); 

                MainActivity mainActivity = MainActivity.getInstance();
                /* If new city id differs from the current one */
                if (MainActivity.getCityId() != newCityId) {
                    // With no main screen instance, only the preference, the cleared history and
                    // the tracking event take effect.
                    if (null != mainActivity) {
                        mainActivity.setForceReload(true);
                        mainActivity.resetUpdateCheck();
                        mainActivity.saveMapPosition(cities.get(position).getX(), cities.get(position).getY());

                        ThemeHelper.applyTheme(ChooseCityActivity.this);

                        mainActivity.loadCityDatabase(newCityId, newCityCode);
                    }
                } else {
                    if (null != mainActivity) {
                        mainActivity.setForceReload(true);
                        mainActivity.saveMapPosition(cities.get(position).getX(), cities.get(position).getY());

                        ThemeHelper.applyTheme(ChooseCityActivity.this);

                        mainActivity.loadCityDatabase(newCityId, newCityCode);
                    }
                }

                ThemeHelper.trackEventWithLabel(getApplicationContext(), TrackingEvent.ZMIEN_MIASTO_TAK, cities.get(position).getName());
                ChooseCityActivity.this.finish();
            }
        });
    }

    /* Options menu */

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			/* Home */
			case android.R.id.home:
                // Leaving with home records the no-change event and changes no city.
                ThemeHelper.trackEvent(getApplicationContext(), TrackingEvent.ZMIEN_MIASTO_NIE);
                ThemeHelper.applyTheme(getApplicationContext());
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * compareTo uses plain String order by name, not the Polish collator, so sorting by it alone
     * would place Łódź after Zamość because Ł has a higher char value than every ASCII letter.
     */
    public static class CityEntry implements Comparable<CityEntry> {
        public int id;
        public String name;
        public String code;
        /**
         * x and y are handed to MainActivity.saveMapPosition when this city is chosen.
         */
        public int x;
        public int y;

        public CityEntry(int city_id, String city_name, String city_code, int city_gps, int city_x, int city_y, int city_db_ver) {
            setId(city_id);
            setCode(city_code);
            setName(city_name);

            setX(city_x);
            setY(city_y);
        }

        @Override
        public int compareTo(CityEntry arg0) {
            return this.getName().compareTo(arg0.getName());
        }

        public String getCode() { return this.code; }

        public String getName() {
            return this.name;
        }

        public int getId() {
            return this.id;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public void setCode(String code) { this.code = code; }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

	public static class CityAdapter extends ArrayAdapter<CityEntry> {
		public LayoutInflater inflater;
		/**
		 * The same list object given to super, kept for the scan in findSelectedPosition.
		 */
		public ArrayList<CityEntry> cities;

        public static class ViewHolder {
            public CheckedTextView label;

            public ViewHolder() {}
        }

		public CityAdapter(Context context, ArrayList<CityEntry> cs){
                        super(context, MainActivity.appInverted ? R.layout.miastorow : R.layout.miastorow_dark, cs);
                        this.inflater = LayoutInflater.from(context);
                        this.cities = cs;
		}
		
		/**
		 * Linear scan by id; returns the first matching index, or -1 when nothing matches.
		 */
		public int findSelectedPosition() {
			for (int i=0;i<cities.size();i++)
				if (cities.get(i).getId() == MainActivity.getInstance().getCityId())
					return i;

			return -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// when a new row is inflated.
			if (convertView == null) {
                // The row layout follows appInverted, as in the constructor.
                convertView = inflater.inflate(MainActivity.appInverted ? R.layout.miastorow : R.layout.miastorow_dark, parent, false);
                holder = new ViewHolder();
                holder.label = (CheckedTextView)convertView.findViewById(R.id.miastorow_text);
				convertView.setTag(holder);
			}
			else {
                holder = (ViewHolder)convertView.getTag();
			}
			// Only the city name is shown in the row.
			holder.label.setText(this.getItem(position).getName());

			return convertView;
		}
	}
}
