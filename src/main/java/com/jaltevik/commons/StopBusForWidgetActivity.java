/*
 * Lets the user choose which of a stop's lines a multi-line widget will show, then saves that
 * choice and returns it as the activity result. onCreate reads the stop number and widget id from
 * the launching intent and builds the views. The list adapter loads the stop's schedule and fills
 * the shared selected array with one flag per entry, all starting true. Row checkboxes, row taps
 * and the menu actions flip those flags. confirmSelection, reached from back or the home button,
 * turns the flagged entries into line file names once at least two are chosen.
 */
package com.jaltevik.commons;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.ThemeHelper;
import com.jaltevik.LineViewHolder;
import com.jaltevik.BusLine;
import com.jaltevik.StopLines;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.BusLine2;
import com.jaltevik.SettingsLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class StopBusForWidgetActivity extends AppCompatActivity
{
	/**
	 * stopNr and widgetId come from the intent extras in onCreate and are echoed back in both the
	 * result bundle and the saved widget settings.
	 */
	public int stopNr = 0, widgetId;

	/**
	 * selected is created by the adapter constructor, so it stays null until initViews has built
	 * the adapter. hintShown records that confirmSelection has already shown one warning toast,
	 * for either the zero-line or the one-line case.
	 */
	public boolean selected[], hintShown = false;
	public StopLines stopLines;

	public Toolbar toolbar;
	public TextView stopNameView;
	public ListView linesList;
	public LineSelectionAdapter adapter;

	/**
	 * Rows are positional: lineNames, destinations, descriptions and selected all share the index
	 * of stopLines.entries, and confirmSelection relies on this when it maps flags back to file
	 * names.
	 */
	public class LineSelectionAdapter extends BaseAdapter
	{
		public int count;
		public Hashtable<String,BusLine2> lineInfo;
		public List<String> destinations, descriptions, lineNames;

		public LineSelectionAdapter()
		{
			count = 0;

			// This assigns the activity's stopLines field, not a local. The refresh with the
			// model's current minute and day type runs before entries is read, so the list
			// reflects the refreshed schedule.
			stopLines = JaltevikApp.getTransitDataModel().createStopSchedule(stopNr, MainActivity.getCityId());
			stopLines.refresh(JaltevikApp.getTransitDataModel().getMinute(), JaltevikApp.getTransitDataModel().getDayType());

			// count is fixed here, and getCount returns it even if entries changes later.
			selected = new boolean[count = stopLines.entries.size()];

			lineInfo = JaltevikApp.getTransitDataModel().linesByKey;

			destinations = new ArrayList<String>();
			descriptions = new ArrayList<String>();
			lineNames = new ArrayList<String>();

			int i = 0;

			for (BusLine line: stopLines.entries)
			{
				lineNames.add(UtilsCommon.formatName(line.lineName));
				// The route and description come from the model's linesByKey table, looked up by
				// the entry's file name.
				destinations.add(UtilsCommon.formatName(lineInfo.get(line.fileName).route) + getString(R.string.symbol_arrow));
				descriptions.add(UtilsCommon.formatName(lineInfo.get(line.fileName).description));
				selected[i++] = true;
			}
		}

		@Override
		public BusLine getItem(int position)
		{
			return(stopLines.entries.get(position));
		}

		@Override
		public int getCount()
		{
			return(count);
		}

		@Override
		public long getItemId(int position)
		{
			return(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final LineViewHolder holder;

			// A recycled row already carries its LineViewHolder as its tag. A new row is inflated
			// with the layout picked by MainActivity.appInverted and gets its holder once.
			if (null != convertView)
			{
				holder = (LineViewHolder) convertView.getTag();
			}
			else
			{
				convertView = getLayoutInflater().inflate((MainActivity.appInverted)? R.layout.choose_stop_item : R.layout.choose_stop_item_dark, parent, false);

				holder = new LineViewHolder((TextView) convertView.findViewById(R.id.csi_tv_bus_name), (TextView) convertView.findViewById(R.id.csi_tv_stop_name),
						(TextView) convertView.findViewById(R.id.csi_tv_lines), (ImageView) convertView.findViewById(R.id.csi_iv_icon),
						(RadioButton) convertView.findViewById(R.id.csi_rb_check), (CheckBox) convertView.findViewById(R.id.csi_cb_check));

				convertView.setTag(holder);
			}

			// Only checkButton is shown; altCheckButton is hidden, so each row shows a single
			// toggle.
			holder.checkButton.setVisibility(View.VISIBLE);
			holder.altCheckButton.setVisibility(View.GONE);

			holder.busNameView.setText(UtilsCommon.formatName(lineNames.get(position)));
			holder.busNameView.setVisibility(View.VISIBLE);
			holder.linesView.setText(UtilsCommon.formatName(destinations.get(position)));
			holder.stopNameView.setText(UtilsCommon.formatName(descriptions.get(position)));
			// The listener is set again on every bind so that the captured position matches the
			// row a recycled view is currently showing.
			holder.checkButton.setChecked(selected[position]);
			holder.checkButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selected[position] = !selected[position];
					holder.checkButton.setChecked(selected[position]);
				}
			});

			return(convertView);
		}
	}

	/**
	 * With fewer than two flags set, this shows a toast. Because hintShown is shared by both
	 * cases, warning on zero lines and then pressing back with one line closes the screen. With
	 * two or more flags, for example true,false,true, buses holds the file names of entries 0 and
	 * 2 in list order.
	 */
	public final void confirmSelection()
	{
		int j = 0, sel = 0;

		for (int i = 0; i < selected.length; i++)
			if (selected[i])
				sel++;

		// the first invalid attempt only warns, the second one closes without saving
		if (0 == sel)
		{
			Toast.makeText(this, getString(R.string.toast_do_not_select_any_line), Toast.LENGTH_SHORT).show();

			if (hintShown)
				finish();
			else
				hintShown = true;
		}
		else if (1 == sel)
		{
			Toast.makeText(this, getString(R.string.toast_use_small_widget_for_single_line), Toast.LENGTH_SHORT).show();

			if (hintShown)
				finish();
			else
				hintShown = true;
		}
		else
		{
			String[] buses = new String[sel];

			for (int i = 0; i < selected.length; i++)
				if (selected[i])
					buses[j++] = stopLines.entries.get(i).fileName;

			// save them nicely
			Bundle b = new Bundle();

			b.putStringArray("buses", buses);
			b.putInt("widgetId", widgetId);
			b.putInt("stopNr", stopNr);

			JaltevikApp.logMessage("StopBusForWidgetActivity OK " + stopNr + " " + widgetId + " " + Arrays.toString(buses));

			Intent returnIntent = new Intent(this, MainActivity.class);
			returnIntent.putExtras(b);

			// The result intent carries the same values that are saved: buses, widgetId and
			// stopNr.
			setResult(RESULT_OK, returnIntent);
			SettingsLauncher.saveWidgetBuses(this, widgetId, stopNr, buses);

			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmSelection();
	}

	/**
	 * A failed stop-name lookup is swallowed and leaves the view's text unchanged. The adapter is
	 * built afterwards, and building it creates selected.
	 */
	public void initViews()
	{
		JaltevikApp.logMessage("StopBusForWidgetActivity Initialize");

		stopNameView = (TextView)findViewById(R.id.sbfv_tv_stop_name);

		try
		{
			stopNameView.setText(UtilsCommon.formatName(JaltevikApp.getTransitDataModel().findStopByCode(stopNr).name));
		}
		catch (Exception e)
		{

		}

		adapter = new LineSelectionAdapter();

		linesList = (ListView)findViewById(R.id.sbfv_lv_stops);
		linesList.setAdapter(adapter);
		linesList.setFastScrollEnabled(true);
		linesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The new flag is the inverse of the row's CheckBox state, not of selected, and
				// the CheckBox is then set to match it.
				CheckBox cb = (CheckBox)view.findViewById(R.id.csi_cb_check);
				boolean checked = cb.isChecked();

				selected[position] = !checked;
				cb.setChecked(selected[position]);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		stopNr = getIntent().getExtras().getInt("stopNr");
		widgetId = getIntent().getExtras().getInt("widgetId");

		// appInverted picks the non-dark layout, and the theme is applied after the content is
		// set.
		setContentView((MainActivity.appInverted) ? R.layout.stopbusesforwidgetlayout : R.layout.stopbusesforwidgetlayout_dark);
		ThemeHelper.applyTheme(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.title_stop_bus_for_widget);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_stop_bus_for_widget, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// After confirmSelection, this case breaks out of the switch, so the item is also
			// passed to the superclass handler.
			case android.R.id.home:
				confirmSelection();
				break;

			case R.id.action_sbfw_select_all:

				for (int i = 0; i < adapter.getCount(); i++)
					selected[i] = true;

				// Setting the same adapter again makes the list rebind its visible rows, so the
				// checkboxes show the changed flags.
				linesList.setAdapter(adapter);
				invalidateOptionsMenu();

				return true;

			case R.id.action_sbfw_clear_selection:

				for (int i = 0; i < adapter.getCount(); i++)
					selected[i] = false;

				linesList.setAdapter(adapter);
				invalidateOptionsMenu();

				return true;

			case R.id.action_sbfw_reverse_selection:

				for (int i = 0; i < adapter.getCount(); i++)
					selected[i] = !selected[i];

				linesList.setAdapter(adapter);
				invalidateOptionsMenu();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
}
