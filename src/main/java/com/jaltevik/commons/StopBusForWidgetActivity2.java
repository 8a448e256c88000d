/*
 * Lets the user choose which departures of a favorite stop a multi-line widget will show, then
 * saves their permanent line ids and returns them as the activity result. onCreate reads the stop
 * number and widget id from the intent. The adapter asks the TR2 model for the favorite stop,
 * takes its departures for the current day type and minute, sorts them by line position and fills
 * the shared selected array, all true. Checkbox clicks, row taps and the menu actions flip those
 * flags. confirmSelection, reached on back or home, requires at least two flags set.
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
import com.jaltevik.LineFinder;
import com.jaltevik.LineViewHolder;
import com.jaltevik.PatternInfo;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.SettingsLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StopBusForWidgetActivity2 extends AppCompatActivity
{
	public int stopNr = 0, widgetId;

	/**
	 * Starting with an empty array lets confirmSelection run even when no favorite stop matches:
	 * zero flags lead to the "no line" toast rather than a failure on a null array.
	 */
	public boolean selected[] = new boolean[0], hintShown = false;
	/**
	 * arrivals stays null when the favorite stop is not found. count is then 0, so getItem and the
	 * mapping loop in confirmSelection never read it.
	 */
	public List<PatternInfo> arrivals = null;

	public Toolbar toolbar;
	public TextView stopNameView;
	public ListView linesList;
	public ScheduleSelectionAdapter adapter;

	public class ScheduleSelectionAdapter extends BaseAdapter
	{
		public int count = 0;
		public List<String> destinations, descriptions, lineNames;

		public ScheduleSelectionAdapter()
		{
			destinations = new ArrayList<String>();
			descriptions = new ArrayList<String>();
			lineNames = new ArrayList<String>();

			// If the stop is not found, all three lists stay empty, count stays 0 and selected
			// keeps its empty array.
			LineFinder lf = JaltevikApp.getTr2Model().findFavoriteStopById(stopNr);

			if (null != lf)
			{
				// The model arguments are passed as day type first, then minute.
				arrivals = lf.getDepartures(JaltevikApp.getTr2Model().getDayType(), JaltevikApp.getTr2Model().getMinute());
				selected = new boolean[count = arrivals.size()];

				// Sorting happens before the display lists are built, so lineNames, destinations,
				// descriptions and selected all follow the sorted arrivals order that
				// confirmSelection indexes later.
				Collections.sort(arrivals, new Comparator<PatternInfo>()
				{
					@Override
					public int compare(PatternInfo o1, PatternInfo o2)
					{
						// Ascending by the line's position in the TR2 model. Example: positions 3 and 1
						// give 2, so o2 sorts first.
						return(JaltevikApp.getTr2Model().findLinePosition(o1.line.lineName, o1.line.direction) - JaltevikApp.getTr2Model().findLinePosition(o2.line.lineName, o2.line.direction));
					}
				});

				int i = 0;

				for (PatternInfo pi: arrivals)
				{
					lineNames.add(UtilsCommon.formatName(pi.line.number));
					destinations.add(UtilsCommon.formatName(pi.line.details) + getString(R.string.symbol_arrow));
					descriptions.add(UtilsCommon.formatName(pi.line.directionName));
					selected[i++] = true;
				}
			}
		}

		@Override
		public PatternInfo getItem(int position)
		{
			// This reads the sorted arrivals list and is only valid for positions below count.
			return(arrivals.get(position));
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

			// A recycled row reuses the holder stored in its tag; otherwise the row is inflated in
			// the appInverted-dependent layout and tagged once.
			if (null != convertView)
			{
				holder = (LineViewHolder) convertView.getTag();
			}
			else
			{
				convertView = getLayoutInflater().inflate((MainActivity.appInverted) ? R.layout.choose_stop_item : R.layout.choose_stop_item_dark, parent, false);

				holder = new LineViewHolder((TextView) convertView.findViewById(R.id.csi_tv_bus_name), (TextView) convertView.findViewById(R.id.csi_tv_stop_name),
						(TextView) convertView.findViewById(R.id.csi_tv_lines), (ImageView) convertView.findViewById(R.id.csi_iv_icon),
						(RadioButton) convertView.findViewById(R.id.csi_rb_check), (CheckBox) convertView.findViewById(R.id.csi_cb_check));

				convertView.setTag(holder);
			}

			// Only checkButton is shown; altCheckButton is hidden.
			holder.checkButton.setVisibility(View.VISIBLE);
			holder.altCheckButton.setVisibility(View.GONE);

			holder.busNameView.setText(UtilsCommon.formatName(lineNames.get(position)));
			holder.busNameView.setVisibility(View.VISIBLE);
			holder.linesView.setText(UtilsCommon.formatName(destinations.get(position)));
			holder.stopNameView.setText(UtilsCommon.formatName(descriptions.get(position)));
			holder.checkButton.setChecked(selected[position]);
			// The listener is replaced on each bind so the captured position matches the row being
			// shown.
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
	 * Fewer than two flags produce a toast, and a second invalid attempt closes the screen. The
	 * one-line case shares hintShown with the zero-line case.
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
			// Ids are collected in list order as Integer and then copied into an int[] for
			// Bundle.putIntArray and saveWidgetBusIds. For example, flags true,true,false give the
			// permanentId values of the first two sorted departures.
			Integer[] buses = new Integer[sel];

			for (int i = 0; i < selected.length; i++)
				if (selected[i])
					buses[j++] = arrivals.get(i).line.permanentId;

			// save them nicely
			Bundle b = new Bundle();

			int[] ibuses = new int[sel];

			for (int i = 0; i < sel; i++)
				ibuses[i] = buses[i];

			b.putIntArray("buses", ibuses);
			b.putInt("widgetId", widgetId);
			b.putInt("stopNr", stopNr);

			JaltevikApp.logMessage("StopBusForWidgetActivity2 OK " + stopNr + " " + widgetId + " " + buses);

			Intent returnIntent = new Intent(this, MainActivity.class);
			returnIntent.putExtras(b);

			// The result bundle holds the same ids, widgetId and stopNr that saveWidgetBusIds
			// stores.
			setResult(RESULT_OK, returnIntent);
			SettingsLauncher.saveWidgetBusIds(this, widgetId, stopNr, ibuses);

			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmSelection();
	}

	public void initViews()
	{
		JaltevikApp.logMessage("StopBusForWidgetActivity Initialize");

		stopNameView = (TextView)findViewById(R.id.sbfv_tv_stop_name);

		try
		{
			// Any failure in the favorite-stop lookup is swallowed and leaves the name view
			// unchanged.
			stopNameView.setText(UtilsCommon.formatName(JaltevikApp.getTr2Model().findFavoriteStopById(stopNr).getName()));
		}
		catch (Exception e)
		{

		}

		adapter = new ScheduleSelectionAdapter();

		linesList = (ListView)findViewById(R.id.sbfv_lv_stops);
		linesList.setAdapter(adapter);
		linesList.setFastScrollEnabled(true);
		linesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The flag becomes the inverse of the row's CheckBox state, and the CheckBox is
				// then synced to it.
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
			// After confirmSelection, the break lets the item also reach the superclass handler.
			case android.R.id.home:
				confirmSelection();
				break;

			case R.id.action_sbfw_select_all:

				for (int i = 0; i < adapter.getCount(); i++)
					selected[i] = true;

				// Reassigning the adapter makes the list redraw its rows from the updated flags.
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
		// This always returns true so the menu stays visible after invalidateOptionsMenu.
		return true;
	}
}
