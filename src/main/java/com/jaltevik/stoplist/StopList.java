/*
 * Shows the stop list as a view: it inflates a light or dark layout, depending on
 * MainActivity.appInverted, and fills it through StopListAdapter2 with fast scrolling. Tapping a
 * row opens StopLinesActivity with the row position as "stopNr". The expandAndScrollTo* methods
 * turn a stop id or name into a position, clear the stop filter, open that stop and then select
 * its row in the list. The map button opens StopListGpsActivity.
 */
package com.jaltevik.stoplist;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaltevik.DebugLog;
import com.jaltevik.LineFinder;
import com.jaltevik.R;
import com.jaltevik.SettingsLauncher;
import com.jaltevik.StopListAdapter2;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.StopLinesActivity;
import com.jaltevik.views.FloatingActionButton;

public class StopList extends RelativeLayout {
	/**
	 * Set before initViews runs, because inflation and adapter creation use it.
	 */
	public Context context;
	public StopListAdapter2 adapter;
	public ListView listView;
	public FloatingActionButton mapButton;

	@SuppressWarnings("unused")
	public StopList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	@SuppressWarnings("unused")
	public StopList(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public void notifyAdapterDataChanged() {
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void resetSearch() {
		JaltevikApp.getCityModel().setStopFilter("");
	}

	/**
	 * Besides scrolling, this always opens StopLinesActivity for pos, just as a row tap does.
	 */
	public void expandAndScrollToPos(final int pos) {
		// The filter is cleared before pos is used, so setSelection addresses the list with no
		// search filter applied.
		JaltevikApp.getCityModel().setStopFilter("");
		JaltevikApp.logMessage("Stoplist expandAndScrollToPod " + pos);
		DebugLog.log("StopList->", "Stoplist expandAndScrollToPod " + pos);
		listView.clearFocus();
		// Deferred with post so the work runs on the UI thread after the current event. The row is
		// selected only when a MainActivity instance exists, after that activity switches to tab
		// 1.
		listView.post(() -> {
			Intent intent = new Intent(context, StopLinesActivity.class);
			intent.putExtra("stopNr", pos);
			context.startActivity(intent);
			MainActivity ma = MainActivity.getInstance();
			if (ma != null) {
				ma.switchToTab(1);
				listView.requestFocusFromTouch();
				listView.setSelection(pos);
				listView.requestFocus();
								
				DebugLog.log("StopList->", "expandAndScrollToPos postRunnable " + pos);
			}
		});
	}

	public void expandAndScrollToStopName(String name, boolean exact) {
		// A negative result means no matching stop, in which case nothing happens.
		int stopNr = SettingsLauncher.findStopNr(name, exact);
		if (stopNr >= 0) {
			expandAndScrollToPos(stopNr);
		}
	}

	public void expandAndScrollToStopId(int stopId) {
		JaltevikApp.getCityModel().setStopFilter("");
		// Only stops returned by findFavoriteStopById are handled; the match is then made by exact
		// stop name.
		LineFinder lf = JaltevikApp.getTr2Model().findFavoriteStopById(stopId);
		if (lf != null) {
			expandAndScrollToStopName(lf.getName(), true);
		}
	}

	/**
	 * Returning false leaves long clicks unconsumed, so they fall through to default handling.
	 */
	private static boolean onListLongClick(View view) {
		return false;
	}

	private void openGpsStopList(@SuppressWarnings("unused") View view) {
		context.startActivity(new Intent(context, StopListGpsActivity.class));
	}

	/**
	 * Called from both constructors after the context field is set.
	 */
	public final void initViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(MainActivity.appInverted ?
				R.layout.stoplist : R.layout.stoplist_dark, this);
		listView = findViewById(R.id.stoplist_list);

		adapter = new StopListAdapter2(context);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		listView.setOnLongClickListener(StopList::onListLongClick);

		mapButton = findViewById(R.id.stoplist_iv_map);
		mapButton.setOnClickListener(this::openGpsStopList);

		listView.setOnItemClickListener(this::onStopItemClick);
	}

	private void onStopItemClick(@SuppressWarnings("unused") AdapterView parent,
			@SuppressWarnings("unused") View view, int position, @SuppressWarnings("unused") long id) {

		Intent intent = new Intent(context, StopLinesActivity.class);
		intent.putExtra("stopNr", position);
		context.startActivity(intent);
		// The interstitial ad is shown only when the hosting context is a MainActivity; any
		// exception from the cast or the call is ignored, so navigation is unaffected.
		try {((MainActivity)context).showInterstitialAdDelayed(500L);}
		catch (Exception e){/* ClassCastException*/}
	}
}
