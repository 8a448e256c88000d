/*
 * Lets the user pick bus stops by their permanent ids. In single mode one stop is returned right
 * away; in multi mode up to five ids are returned when the screen is closed. onCreate reads the
 * intent extras, picks the layout, colour and icon, and then setupStopList builds a
 * StopIdListAdapter and wires row taps to returnSelectedStop or toggleSelection. Search text
 * changes re-filter the adapter, and back or home call saveSelectionResult before finishing. The
 * static preselectedPosition must be set before launch, since setupStopList reads it.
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
import com.jaltevik.StopIdListAdapter;
import com.jaltevik.ThemeHelper;
import com.jaltevik.JaltevikApp;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Activity responsible for choose bus stop from given list of stops.
 */
public class StopChooserActivity2 extends BaseActivity implements SearchView.OnQueryTextListener {
    
    /**
     * Shared by all instances; a negative value or favorite mode leaves the scroll position
     * untouched.
     */
    public static int preselectedPosition;
    public Toolbar toolbar;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    public StopIdListAdapter stopAdapter;
    public ListView stopListView;
    /**
     * Permanent ids chosen in multi mode, seeded from the "group_stops_ids" extra; the same set
     * object is handed to the adapter in setupStopList, and toggleSelection caps it at five.
     */
    public HashSet<Integer> selectedStopIds;
    public LinearLayout topBar;
    public ImageView iconView;
    /**
     * Decides whether a tap returns one stop at once or toggles it in the selection set.
     */
    public boolean multiMode = false;
    public boolean favorite = false;
    public int themeColorRes = R.color.material_darek_czerwony;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JaltevikApp.logMessage("StopChooserActivity initialize");
        ThemeHelper.applyTheme(this);
        selectedStopIds = new HashSet<>();
        favorite = false;
        multiMode = false;
        
        Intent intent = getIntent();
        if(intent != null) {
            multiMode = intent.getBooleanExtra("multimode", false);
            favorite = intent.getBooleanExtra("favorite", false);
            // getIntegerArrayListExtra returns null when the extra is missing, and the set then
            // starts empty.
            ArrayList<Integer> list  = intent.getIntegerArrayListExtra("group_stops_ids");
            if(list != null) {
                for (Integer id : list)
                    selectedStopIds.add(id);
            }
        }
        // favorite picks the green layouts, otherwise red; MainActivity.appInverted picks the
        // variant without the _dark suffix when true.
        if(favorite)
            setContentView(MainActivity.appInverted ? R.layout.stopchooserlayout_green : R.layout.stopchooserlayout_green_dark);
        else
            setContentView(MainActivity.appInverted ? R.layout.stopchooserlayout_red : R.layout.stopchooserlayout_red_dark);

        // The toolbar becomes the support action bar so that the up arrow and the search menu show
        // on it.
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
        // Comes last because it relies on the toolbar, the flags and the layout set up above.
        setupStopList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_stopchooser, menu);
        this.searchMenuItem = menu.findItem(R.id.action_search);
        // The field is set before setupSearchView runs, because that method attaches the query
        // listener through this field.
        searchView = (SearchView) searchMenuItem.getActionView();
        setupSearchView(searchMenuItem);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Collapses the search item into an icon when space is short, connects its SearchView to this
     * activity's searchable configuration and registers this activity as the text listener. A
     * failure while setting the flags is only logged.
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
     * Shows it in main list and returns its id in the result code to previous activity.
     * @param position position of selected item in adapter
     */
    public void returnSelectedStop(int position) {
        stopListView.setSelection(position);


        // The permanent id travels in the result code offset by 1000000, so id 7 returns 1000007;
        // no intent extras accompany it.
        setResult(1000000 + stopAdapter.getItem(position).getPermanentId());
        ThemeHelper.applyTheme(StopChooserActivity2.this);
        finish();
    }

    /**
     * Puts/removes selected stop to/from temporary saved result list
     * @param position position of the clicked item in adapter
     * @param lvh view holder of the clicked item
     */
    public void toggleSelection(int position, LineViewHolder lvh){

        if(lvh == null) return; // Don't do it if somehow the selected view isn't set.
        int savedId;
        // Once five ids are held, only an id already present may pass, so it can be removed; a new
        // one shows the limit toast and unchecks its row. Example: ids {1,2,3,4,5} and a tap on 9
        // keeps five; a tap on 3 leaves four.
        if(selectedStopIds.size() == 5 && !selectedStopIds.contains(stopAdapter.getItem(position).getPermanentId())){
            Toast.makeText(this, R.string.toast_choose_stop_limit_exceeded, Toast.LENGTH_LONG).show();
            lvh.checkButton.setChecked(false);
        }
        else{
            savedId = stopAdapter.getItem(position).getPermanentId();
            // add returns false for an id already present, which turns the same tap into a
            // removal.
            if (selectedStopIds.add(savedId))
                lvh.checkButton.setChecked(true);
            else{
                selectedStopIds.remove(savedId);
                lvh.checkButton.setChecked(false);
            }

        }
    }

    /**
     * Initializes StopChooserActivity stopslists elements
     */
    public void setupStopList(){
        if(multiMode)
            toolbar.setTitle(getString(R.string.label_choose_stop_title));
        else{ // or preset title received from intent parameter or general title
            // A "title" extra replaces the default title only in single mode.
            if(getIntent() != null && getIntent().getStringExtra("title") != null){

                toolbar.setTitle(getIntent().getStringExtra("title"));
            }else
                toolbar.setTitle(R.string.label_choose_stop);
        }
        // Receives the selection set itself instead of a stop list, together with the multi-mode
        // and favorite flags.
        stopAdapter =  new StopIdListAdapter(this,
                multiMode, selectedStopIds,
                favorite);

        stopListView = findViewById(R.id.sc_lv_stops);

        stopListView.setFastScrollEnabled(true);
        stopListView.setAdapter(stopAdapter);
        // Starts with an empty query, the same value onQueryTextChange passes for blank search
        // text.
        stopAdapter.filter("");

        stopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LineViewHolder lvh = (LineViewHolder)view.getTag();

                // The first tap in single mode finishes the activity; in multi mode taps only
                // toggle rows.
                if(!isMultiMode(StopChooserActivity2.this))
                returnSelectedStop(position);
                else toggleSelection(position, lvh);

            }
        });

        if(!favorite) // don't scroll when favorite mode active
        if(preselectedPosition >= 0)  // preselect the given item
            stopListView.setSelection(preselectedPosition);

        DebugLog.log("StopChooserActivity2->", "init nrToSet=" + preselectedPosition);
    }

    /**
     * Returns true if multimode (choose list of stops).
     * @param activity activity to check
     * @return boolean multimode
     */
    public static boolean isMultiMode(StopChooserActivity2 activity){
        return activity.multiMode;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false hands submit back to SearchView; the list is already filtered on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Surrounding spaces are dropped, so "  abc " filters exactly like "abc".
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

                // Outside multi mode this stores nothing, leaving whatever result was set before,
                // cancelled by default.
                saveSelectionResult();

                ThemeHelper.applyTheme(StopChooserActivity2.this);
                finish();
                break;
            default:
                break;
        }

        // The superclass still sees the item after finish in the home case.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        // Shares the up button's exit path, so back also delivers the chosen ids.
        saveSelectionResult(); // save current selections
        ThemeHelper.applyTheme(StopChooserActivity2.this);
        finish();
    }

    /**
     * If multimode, saves selected stop ids to the activity result with result code 20
     */
    public final void saveSelectionResult(){
        // Result code 20 carries an int array under "group_stops_ids", the key onCreate reads on
        // entry; ids appear in HashSet order.
        if(multiMode){
            Intent resultIntent = new Intent();

            Bundle bundle = new Bundle();
            // bus stop ids
            Object[] tmpArr = selectedStopIds.toArray();
            int[] intArray = new int[tmpArr.length];

            for(int i =0; i < tmpArr.length; i++)
                intArray[i] = (int)tmpArr[i];
            bundle.putIntArray("group_stops_ids", intArray);
            resultIntent.putExtras(bundle);
            setResult(20, resultIntent);
        }
    }
}
