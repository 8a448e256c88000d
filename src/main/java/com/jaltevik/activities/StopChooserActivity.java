/*
 * Lets the user pick bus stops from the static stopList. In single mode one stop is returned at
 * once; in multi mode up to five stop names are returned when the screen is left. onCreate reads
 * the intent extras, chooses the layout, colour and icon, and then setupStopList builds the
 * adapter and the tap handling. Row taps go to returnSelectedStop or toggleSelection depending on
 * multiMode, search text changes re-filter the adapter, and back or home call saveSelectionResult
 * before finishing. Callers must assign stopList and preselectedPosition before starting the
 * activity, because both are static and are read while it is created.
 */
package com.jaltevik.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jaltevik.DebugLog;
import com.jaltevik.ErrorLogger;
import com.jaltevik.LineViewHolder;
import com.jaltevik.R;
import com.jaltevik.StopGroup2;
import com.jaltevik.StopListAdapter;
import com.jaltevik.ThemeHelper;
import com.jaltevik.JaltevikApp;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity responsible for choose bus stop from given list of stops.
 */
public class StopChooserActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Static input shared by every instance; setupStopList hands it to the adapter, so the caller
     * has to set it before the activity is created.
     */
    public static StopGroup2 stopList;
    /**
     * Adapter position to scroll to on open; a negative value, or favorite mode, skips the scroll.
     */
    public static int preselectedPosition;
    public Toolbar toolbar;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    public StopListAdapter stopAdapter;
    public ListView stopListView;
    /**
     * When true, taps toggle checkmarks and the result is a set of names; when false, the first
     * tap ends the activity with a result code.
     */
    public boolean multiMode = false;
    public boolean favorite = false;
    /**
     * Background colour resource for the top bar, switched to the mint colour in favorite mode.
     */
    public int themeColorRes = R.color.material_darek_czerwony;
    /**
     * Names chosen in multi mode, seeded from the "group_stops_names" extra; being a set,
     * duplicates in that extra collapse to one entry, and toggleSelection caps it at five.
     */
    public HashSet<String> selectedStopNames;
    public LinearLayout topBar;
    public ImageView iconView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JaltevikApp.logMessage("StopChooserActivity initialize");
        ThemeHelper.applyTheme(this);
        selectedStopNames = new HashSet<>();
        multiMode = false;
        favorite = false;
        // The defaults assigned just above stay in effect when there is no intent or an extra is
        // absent.
        if(getIntent() != null) {
            multiMode = getIntent().getBooleanExtra("multimode", false);
            favorite= getIntent().getBooleanExtra("favorite", false);
            ArrayList<String> list  = getIntent().getStringArrayListExtra("group_stops_names");
            if(list != null) {
                for (String name : list)
                    selectedStopNames.add(name);
            }
        }
        // favorite picks the green layouts, otherwise red; MainActivity.appInverted picks the
        // variant without the _dark suffix when true.
        if(favorite)
            setContentView(MainActivity.appInverted ? R.layout.stopchooserlayout_green : R.layout.stopchooserlayout_green_dark);
        else
            setContentView(MainActivity.appInverted ? R.layout.stopchooserlayout_red : R.layout.stopchooserlayout_red_dark);

        // The toolbar is installed as the support action bar so that the up arrow enabled below
        // and the menu from onCreateOptionsMenu appear on it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topBar = findViewById(R.id.sc_ll_topbar);
        iconView = findViewById(R.id.sc_iv_icon);
        if(favorite){
            themeColorRes = R.color.material_darek_mietowy;
            iconView.setImageResource(R.drawable.ic_symbol_przystanek_ulubiony);
        }
        else{
            themeColorRes = R.color.material_darek_czerwony;
            iconView.setImageResource(R.drawable.ic_trasa_01_przystanek);
        }
        topBar.setBackgroundResource(themeColorRes);
        // Runs last because it needs the toolbar, the intent flags and the inflated layout
        // prepared above.
        setupStopList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_stopchooser, menu);
        // The searchView field is assigned here, before setupSearchView, because that method
        // registers the listener through this field rather than through its local copy.
        this.searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        setupSearchView(searchMenuItem);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Makes the search item collapse into an icon when space is short, links its SearchView to
     * this activity's searchable configuration and registers this activity as the query listener.
     * A failure while setting the flags is logged, and the rest still runs.
     */
    public final void setupSearchView(MenuItem searchItem) {

        try {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // Configure the search info and add any event listeners...
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            this.searchView.setOnQueryTextListener(this);
        }
    }

    /**
     * Chooses stop item corresponding to stop from selected/preselected stop.
     * Shows it in main list and returns its number in the result code to previous activity.
     * @param position position of selected item in adapter
     */
    public void returnSelectedStop(int position) {
        stopListView.setSelection(position);


        // The stop id is encoded in the result code with a 1000000 offset, so id 42 gives 1000042;
        // no result intent is attached.
        setResult(1000000 + stopAdapter.getItem(position).id);

        ThemeHelper.applyTheme(StopChooserActivity.this);
        finish();
    }

    /**
     * Puts/removes selected stop to/from temporary saved result list
     * @param position position of the clicked item in adapter
     * @param lvh view holder of the clicked item
     */
    public void toggleSelection(int position, LineViewHolder lvh){

        if(lvh == null) return; // Don't do it if somehow the selected view isn't set.
        String savedName;
        // With five names already chosen, only a name already in the set gets through, so it can
        // still be unchecked; a new sixth name shows a toast and its checkbox is forced back off.
        // Example: five chosen and a new stop tapped leaves five; tapping one of the five drops
        // the count to four.
        if(selectedStopNames.size() == 5 && !selectedStopNames.contains(stopAdapter.getItem(position).name)){
            Toast.makeText(this, R.string.toast_choose_stop_limit_exceeded, Toast.LENGTH_LONG).show();
            lvh.checkButton.setChecked(false);
        }
        else{
            savedName = stopAdapter.getItem(position).name;
            // add returns false when the name is already present, so the same tap either selects
            // or deselects.
            if (selectedStopNames.add(savedName))
                lvh.checkButton.setChecked(true);
            else{
                selectedStopNames.remove(savedName);
                lvh.checkButton.setChecked(false);
            }

        }
    }

    /**
     * Initializes StopChooserActivity stopslists elements
     */
    public void setupStopList(){
        if(multiMode)
            toolbar.setTitle(R.string.label_choose_stop_title);
        else{ // or preset title received from intent parameter or general title
            // The caller's "title" extra is used only in single mode; multi mode always shows the
            // fixed choose-stop title.
            if(getIntent() != null && getIntent().getStringExtra("title") != null){

                toolbar.setTitle(getIntent().getStringExtra("title"));
            }else
                toolbar.setTitle(R.string.label_choose_stop);
        }
        stopAdapter =  new StopListAdapter(this, multiMode, stopList, favorite);

        stopListView = findViewById(R.id.sc_lv_stops);

        stopListView.setFastScrollEnabled(true);
        stopListView.setAdapter(stopAdapter);
        // Applies an initial filter with an empty query, the same value onQueryTextChange passes
        // when the search text is blank or only spaces.
        stopAdapter.filter("");

        stopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // toggleSelection returns early if this tag is null, so a row without a holder is
                // ignored in multi mode.
                LineViewHolder lvh = (LineViewHolder)view.getTag();

                // Single mode ends the activity on the first tap; multi mode only toggles the row.
                if(!isMultiMode(StopChooserActivity.this))
                returnSelectedStop(position);
                else toggleSelection(position, lvh);

            }
        });

        if(!favorite)
        if(StopChooserActivity.preselectedPosition >= 0)  // preselect the given item when not in favorite mode
            stopListView.setSelection(StopChooserActivity.preselectedPosition);

        DebugLog.log("StopChooserActivity->", "init nrToSet=" + StopChooserActivity.preselectedPosition);
    }

    /**
     * Returns true if multimode (choose list of stops).
     * @param activity activity to check
     * @return boolean multimode
     */
    public static boolean isMultiMode(StopChooserActivity activity){
        return activity.multiMode;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; filtering already happens as the
        // text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Trimming stops leading and trailing spaces from affecting the filter, so "  abc " and
        // "abc" give the same list.
        String typedName = newText.trim();
        stopAdapter.filter(typedName);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                // In single mode nothing is saved here, so leaving by the up button without a tap
                // finishes with whatever result was set earlier, which is cancelled by default.
                saveSelectionResult();

                ThemeHelper.applyTheme(StopChooserActivity.this);
                finish();

                break;
            default:
                break;

        }

        // The home case still reaches the superclass call after finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // Same exit path as the up button, so back also returns the multi-mode selection.
        saveSelectionResult(); // save current selections

        ThemeHelper.applyTheme(StopChooserActivity.this);
        finish();
    }

    /**
     * If multimode, saves selected stop names to the activity result with result code 20
     */
    public final void saveSelectionResult(){
        // Uses result code 20 with a String array under "group_stops_names", the same key onCreate
        // reads the initial selection from; the order follows the HashSet, not the order of taps.
        // Outside multi mode no result is set.
        if(multiMode){
            Intent resultIntent = new Intent();

            Bundle bundle = new Bundle();
            // toArray yields Object[], so each element is cast to build the String[] that
            // putStringArray needs.
            Object[] tmpArr = selectedStopNames.toArray();
            String[] nameArray = new String[tmpArr.length];
            for(int i =0; i < tmpArr.length; i++)
                nameArray[i] = (String)tmpArr[i];
            bundle.putStringArray("group_stops_names", nameArray);
            resultIntent.putExtras(bundle);
            setResult(20, resultIntent);
        }
    }
}
