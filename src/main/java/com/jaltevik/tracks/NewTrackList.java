/*
 * Custom form view for planning a trip between two endpoints (a single stop, a named stop group,
 * an address or a place on the map), with option text and a search control. Tapping either
 * endpoint opens a kind chooser with request code 106. handleActivityResult then turns the kind
 * picked there into a follow-up screen with its own request code, and writes that screen's answer
 * into startPoint or endPoint. On search, routeIndicesFor, minutesFor and endpointLabel turn both
 * endpoints into stop id and minute arrays, validateSelection checks them, and the result screen
 * is started. Option fields are shared by initViews, openTrackOptions, setOptionsValues and the
 * search handler.
 */
package com.jaltevik.tracks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltevik.DebugLog;
import com.jaltevik.R;
import com.jaltevik.StopGroup2;
import com.jaltevik.TrackEndpoint2;
import com.jaltevik.JaltevikApp;
import com.jaltevik.BusStop;
import com.jaltevik.TransitDataModel;
import com.jaltevik.activities.AdresyActivity;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.MyMapActivity;
import com.jaltevik.activities.StopChooserActivity;
import com.jaltevik.trcommon.TrackFavEntry;
import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;
import com.jaltevik.views.FloatingActionButton;

import java.util.ArrayList;

public class NewTrackList extends RelativeLayout {

	/**
	 * Kept from the constructor and used for inflation, toasts, string lookups and intents.
	 */
	public Context context = null;
	public TextView searchText, optionsLabel, fromLabel, fromName, toLabel, toName, optionsValues;
	public LinearLayout optionsLayout;
	/**
	 * Read from the "zPrzesiadkami" preference in initViews and openTrackOptions; it also picks
	 * the direct or indirect label in the option text.
	 */
	public boolean withTransfers = true;
	/**
	 * While true, every search first reloads dayType and secondOption from the transit model, so
	 * results follow the current clock instead of stored option values.
	 */
	public boolean dayCurrent = true;
	public ImageView fromIcon, toIcon;
	public FloatingActionButton swapButton;
	public RelativeLayout fromLayout, toLayout;
	// miejsca
	volatile public TrackEndpoint2 startPoint, endPoint;
	/**
	 * Holds the day type sent to the option screen and the result screen as its ordinal, so its
	 * enum order must match what those screens read.
	 */
	public ConstJ.DNI dayType; 
	/**
	 * Starts as the model's getMinute() value and is sent as "track_options_second".
	 */
	public int secondOption;
	/**
	 * Remembers whether the address picker was opened for the start (9) or the finish (10). The
	 * map screen shown after the address is launched with this code, so its answer lands on the
	 * right endpoint.
	 */
	public int addressRequestCode = 9;
	/**
	 * Address text from the address picker, kept until the map confirms the place and then stored
	 * as the ad hoc place's name.
	 */
	public String addressText = ""; 

	/**
	 * initViews reads preferences through MainActivity.getInstance(), so that activity must exist
	 * before this view is inflated.
	 */
	public NewTrackList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
        initViews();
	}
	
	/**
	 * Maps each name to the id of the first stop whose name matches it, ignoring case. Names with
	 * no match are dropped and the array is trimmed, so ["A","X","B"] with no stop "X" gives [idA,
	 * idB]. The result holds stop ids, not list positions.
	 */
	public int[] stopIndicesByName (String[] names) 
	{
		int[] tempIndices = new int[names.length];
		int tempIndicesIndex = 0;
		for(String name : names) {
			        // The stop list is fetched again for every name, and each name is found by a
			        // linear scan.
			        ArrayList<BusStop> stops =JaltevikApp.getTransitDataModel().stops;
        			for( int i = 0; i < stops.size(); i++) {
        				if( stops.get(i).name.equalsIgnoreCase(name) ) {
    					tempIndices [ tempIndicesIndex ] = stops.get(i).id;
    					tempIndicesIndex = tempIndicesIndex + 1;
    					break;
        				}
        			}
		}
		// Trims the working array to the number of names that matched.
		int indices [] = new int[tempIndicesIndex];
		for( int i = 0; i < indices.length; i++)
			indices[i] = tempIndices[i];
		return indices;
	}

	/**
	 * Returns the id of the first stop whose name equals the endpoint's name exactly, matching
	 * case. Returns -1 when there is no main activity, when the endpoint is not a single stop, or
	 * when no name matches.
	 */
	public int stopIndexOf (TrackEndpoint2 point) 
	{
		int indexOfFirstStop = -1;
		if( MainActivity.getInstance() == null )
			return indexOfFirstStop;
		
		if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK ) 
		{
			String stopName = point.getName();
			
			        ArrayList<BusStop> stops =JaltevikApp.getTransitDataModel().stops;
        			for( int i = 0; i < stops.size(); i++) {
        				if( stops.get(i).name.equals(stopName) ) {
        					indexOfFirstStop = stops.get(i).id;
        					break;
        				}
        			}
		}
		return indexOfFirstStop;
	}

	/**
	 * Gives the stop ids a search should use for an endpoint. A single stop yields one id, or null
	 * if stopIndexOf finds nothing. An ad hoc place returns the ids it already stores. A named
	 * group is looked up by name among the model's groups, and its stop names are converted
	 * through stopIndicesByName. The result is null when the group is missing or has no stops, and
	 * validateSelection rejects that case.
	 */
	public int[] routeIndicesFor(TrackEndpoint2 point) 
	{
		int indices [] = null;
		if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK ) 
		{ 
			int startIndex = stopIndexOf(point);
			if( startIndex >= 0 ) 
				indices = new int[] {startIndex};
		} else	{ // grupa przystankow
			if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.GRUPAADHOC) 
			{
				indices = point.getStopIndices();
			} else 
			{
				String groupName = point.getName();
				if( groupName != null ) {
					for( int i = 0; i < JaltevikApp.getCityModel().getGroupCount(); i++ ) {
						// The loop bound comes from the city model, but the groups are read from
						// TransitDataModel.groups, so the two must stay the same size.
						StopGroup2 sch = TransitDataModel.groups.get(i);
						if( sch.getName().equals(groupName)) {
							if( sch.stopNames.size() > 0 ) {
								String names[] = new String[ sch.stopNames.size()];
								for(int j=0; j < names.length; j++) {
									names [ j ] = sch.stopNames.get(j);
								}
								indices = stopIndicesByName(names);
							}
							// Stops at the first group with this name even when it is empty,
							// leaving indices null.
							break;
						}
					}
				}
			}
		}
		return indices;
	}
	
	/**
	 * Builds the display name used in the search log. A stop shows its own name, an ad hoc place
	 * shows a fixed string resource, and a group shows its name plus its suffix. When a group name
	 * is unknown or null, the fallback is "???? " followed by the endpoint name.
	 */
	public String endpointLabel(TrackEndpoint2 point ) 
	{
		String result = null;
		if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK ) { 
			return point.getName();
		} else	{ // grupa przystankow
			if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.GRUPAADHOC) {
				result = context.getString(R.string.label_place_on_map);
			} else {
				String groupName = point.getName();
				if( groupName != null )
					for( int i = 0; i < JaltevikApp.getCityModel().getGroupCount(); i++ ) {
						StopGroup2 sch = TransitDataModel.groups.get(i);
						if( sch.getName().equals(groupName)) {
							result = groupName + sch.getSuffix();
							break;
						}
					}
			}
		}
		if( null == result )
			result = "???? " + point.getName();
		return result;
	}

	/**
	 * Keeps ids[j] for every names[j] that equals some stop name exactly, in order, and drops the
	 * others. For example, names ["A","X"] with ids [3,5] and no stop "X" give [3]. Despite its
	 * name it copies the caller's values, which minutesFor uses for minute offsets. ids must be at
	 * least as long as names.
	 */
	public int[] indicesFromNames (String[] names, Integer[] ids) 
	{
		int[] tempIndices = new int[names.length];
		int tempIndicesIndex = 0;
		for(int j=0; j < names.length; j++ ) {
			String name = names[j];
			
        			ArrayList<BusStop> stops =JaltevikApp.getTransitDataModel().stops;
        			for( int i = 0; i < stops.size(); i++) {
        				if( stops.get(i).name.equals(name) ) {
    					tempIndices [ tempIndicesIndex ] = ids[j];
    					tempIndicesIndex = tempIndicesIndex + 1;
    					break;
        				}
        			}
		}
		int indices [] = new int[tempIndicesIndex];
		for( int i = 0; i < indices.length; i++)
			indices[i] = tempIndices[i];
		return indices;
	}

	/**
	 * Gives per-stop minute offsets that line up with the ids from routeIndicesFor. A single stop
	 * gets {0}. Any other kind, ad hoc places included, is looked up as a group by its name, so it
	 * stays null unless that name equals a group name.
	 */
	public int[] minutesFor(TrackEndpoint2 point) 
	{
		int minutes [] = null;
		if( point.getPlaceType() == TrackFavEntry.RodzajMiejsca.PRZYSTANEK ) 
		{
			minutes = new int[] {0};
		}
		else 	
		{
			String groupName = point.getName();
			if( groupName != null )
				for( int i = 0; i < JaltevikApp.getCityModel().getGroupCount(); i++ ) {
					StopGroup2 sch = TransitDataModel.groups.get(i);
					if( sch.getName().equals(groupName)) 
					{
						if( sch.stopNames.size() > 0 )
						{
							String names[] = new String[ sch.stopNames.size()];
							// Minute offsets are read by the same position as the stop names, so
							// both group lists must be the same length.
							Integer groupMinutes[] = new Integer[sch.stopMinutes.size()];
						
							for(int j=0; j < names.length; j++ ) 
							{
								names [ j ] = sch.stopNames.get(j);
								groupMinutes [j] = sch.stopMinutes.get(j);
							}
							minutes = indicesFromNames(names, groupMinutes);
						}
						break;
					}
				}
		}
		return minutes;
	}

	/**
	 * Works in two stages. With request code 106, resultCode is the endpoint kind picked in the
	 * chooser, and this method opens the matching picker with its own request code. For any other
	 * request code, the returned data is written into startPoint or endPoint. Here resultCode can
	 * carry a value too: 9 or 10 for an address, an offset stop id, or RESULT_OK.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data ) 
	{
		DebugLog.debug("NewTrackList->", "handleActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		final MainActivity activity = MainActivity.getInstance();
		// Start and finish variants use different request codes, and the second stage uses those
		// codes to decide which endpoint to change.
		if( requestCode == 106 )
		{
			// wybrany rodzaj miejsca startu lub konca
			switch (resultCode) {
			case 4: // grupa jako start
				Intent intent6 = new Intent(context, ChooseGroupActivity.class);
				intent6.putExtra("pick_start", true);
				intent6.putExtra("title", activity.getString(R.string.label_track_start));
				activity.startActivityForResult(intent6, 4);
				break;
			case 5: // grupa jako koniec
				Intent intent7 = new Intent(context, ChooseGroupActivity.class);
				intent7.putExtra("pick_start", false);
				intent7.putExtra("title", activity.getString(R.string.label_track_finish));
				activity.startActivityForResult(intent7, 5);
				break;
			case 7: // miejsce na mapie jako start
				// Map mode 4 opens the map at the endpoint's current coordinates so the user can
				// pick a place.
				Intent intent4 = new Intent(context, MyMapActivity.class);
				intent4.putExtra ("mapmode", 4); 
				intent4.putExtra ("x",startPoint.getX());
				intent4.putExtra ("y",startPoint.getY());
				// While startupFlag is set and coverage is anything other than WSP_3MORE85, a
				// coverage warning dialog is shown first and handed the same intent and request
				// code.
				if( MainActivity.getInstance().startupFlag && MainActivity.getInstance().coverage != UtilsCommon.WSP_COVERAGE.WSP_3MORE85 ){
					JaltevikApp.logMessage("startActivityForResult warn INTENTNO_MIEJSCEN_A_MAPIE_SKAD");
					MyMapActivity.showCoverageWarningDialog(activity, intent4, 7 );				
				} else {
					JaltevikApp.logMessage("startActivityForResult INTENTNO_MIEJSCE_NA_MAPIE_SKAD");
					MainActivity.getInstance().startActivityForResult(intent4, 7);
				}
				break; 
			case 8: // miejsce na mapie jako koniec
				Intent intent5 = new Intent(context, MyMapActivity.class);
				intent5.putExtra ("mapmode", 4); 
				intent5.putExtra ("x",endPoint.getX());
				intent5.putExtra ("y",endPoint.getY());
				if( MainActivity.getInstance().startupFlag && MainActivity.getInstance().coverage != UtilsCommon.WSP_COVERAGE.WSP_3MORE85 ){
					JaltevikApp.logMessage("startActivityForResult warn INTENTNO_MIEJSCE_NA_MAPIE_DOKAD");
					MyMapActivity.showCoverageWarningDialog(activity, intent5, 8 );				
				} else {
					JaltevikApp.logMessage("startActivityForResult INTENTNO_MIEJSCE_NA_MAPIE_DOKAD");
					MainActivity.getInstance().startActivityForResult(intent5, 8);
				}
				break; 
			case 9: // adres jako start
				JaltevikApp.logMessage("startActivityForResult INTENTNO_ADRES_SKAD");
				Intent intent1 = new Intent(context, AdresyActivity.class);
				intent1.putExtra ("mapmode", 9);
				// Recorded before launch because the map step that follows the address picker
				// reuses this value as its request code.
				addressRequestCode = 9;
				MainActivity.getInstance().startActivityForResult(intent1, 9);
				break;
			case 10: // adres jako koniec
				JaltevikApp.logMessage("startActivityForResult INTENTNO_ADRES_DOKAD");
				Intent intent2 = new Intent(context, AdresyActivity.class);
				intent2.putExtra ("mapmode", 9);
				addressRequestCode = 10;
				MainActivity.getInstance().startActivityForResult(intent2, 10);
				break;
			case 16: // przystanek jako start
				// A plain stop pick always starts the list at position 0 and answers with request
				// code 0 (start) or 1 (finish).
				StopChooserActivity.preselectedPosition = 0;  						
				JaltevikApp.logMessage("startActivityForResult Skad " + StopChooserActivity.preselectedPosition );
				Intent intent8 = new Intent(activity, StopChooserActivity.class);
				intent8.putExtra("title", activity.getString(R.string.label_track_start));
				activity.startActivityForResult(intent8, 0);
				break;
			case 17: // przystanek jako koniec
				StopChooserActivity.preselectedPosition = 0;  
				JaltevikApp.logMessage("startActivityForResult dokad " + StopChooserActivity.preselectedPosition );
				Intent intent9 = new Intent(activity, StopChooserActivity.class);
				intent9.putExtra("title", activity.getString(R.string.label_track_finish));
				activity.startActivityForResult(intent9, 1);
				break;
			case 18:
				// The favourite chooser opens at the endpoint's current stop id, or -1 when it is
				// not a stop.
				StopChooserActivity.preselectedPosition = stopIndexOf(startPoint);		
				JaltevikApp.logMessage("startActivityForResult fav Skad "+ StopChooserActivity.preselectedPosition);
				Intent chooserIntent = new Intent(activity, StopChooserActivity.class);
				chooserIntent.putExtra("favorite", true);
				chooserIntent.putExtra("title", activity.getString(R.string.label_track_start));
				activity.startActivityForResult(chooserIntent,18);
				break;
			case 19:	
				StopChooserActivity.preselectedPosition = stopIndexOf(endPoint);
				JaltevikApp.logMessage("startActivityForResult fav dokad "+ StopChooserActivity.preselectedPosition);	
				Intent intent = new Intent(activity, StopChooserActivity.class);
				intent.putExtra("favorite", true);
				intent.putExtra("title", activity.getString(R.string.label_track_finish));
				activity.startActivityForResult(intent,19);
				break;
			default:
				break;
			}
		} else {
			if( requestCode == 7 || requestCode == 8 )
			{
				// Map answers list the stop ids near the chosen point under consecutive keys "p0",
				// "p1", …, read until one is missing. The array has room for five ids and is cut
				// to the number found, so "p0" and "p1" alone give a two-element array.
				int indices [] = new int[5];
				if( data != null )
				{
					int index = 0;
					while( data.getExtras().containsKey("p" + index)) {
						indices[index] = data.getExtras().getInt("p" + index);
						index++;
					}
					if(index < indices.length)
					{
						int[] t = new int[index];
						System.arraycopy(indices, 0, t, 0, index);
						indices = t;
					}
					// Kind 4 marks a place picked on the map. It has no name, only coordinates and
					// the nearby stop ids.
					if( requestCode == 7 ) 
							startPoint.setAdhocPlace(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, 4, null , 
								data.getExtras().getInt("x"), data.getExtras().getInt("y"), indices);	
					if( requestCode == 8 ) 
							endPoint.setAdhocPlace(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, 4, null , 
								data.getExtras().getInt("x"), data.getExtras().getInt("y"), indices);
				}
			}
			// A group chooser answers OK with the group index handed to getGroupName.
			if( requestCode == 4 && resultCode == Activity.RESULT_OK ) {
				// The chosen group index, defaulting to 0, is turned into a name, because group
				// endpoints are stored and looked up by name.
				startPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, JaltevikApp.getCityModel().getGroupName(data.getIntExtra("group", 0)));
				DebugLog.debug("NewTrackList->", "handleActivityResult grupa skad id=" + resultCode );
			}
			if( requestCode == 5 && resultCode == Activity.RESULT_OK ) {
				endPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, JaltevikApp.getCityModel().getGroupName(data.getIntExtra("group", 0)));
			}
			// adres wybrany, pokaz go na mapie
			if( resultCode == 9 || resultCode == 10 ) {
				Intent intent3 = new Intent(context, MyMapActivity.class);
				intent3.putExtras(data );
				addressText = data.getExtras().getString("address");
				MainActivity.getInstance().startActivityForResult(intent3, addressRequestCode);
			}
			// miejsce adresu zatwierdzone na mapie
			if( resultCode == Activity.RESULT_OK ) {
				int indices [] = new int[5];
				if( data != null )
				{
					int index = 0;
					while( data.getExtras().containsKey("p" + index)) {
						indices[index] = data.getExtras().getInt("p" + index);
						index++;
					}
					int[] found;
					if(index < indices.length)
					{
						found = new int[index];
						System.arraycopy(indices, 0, found, 0, index);
					} else {
						found = indices;
					}
					// Kind 5 marks an address place, saved with the address text kept from the
					// address step.
					if( requestCode == 9 ) 
							startPoint.setAdhocPlace(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, 5, addressText , 
								data.getExtras().getInt("x"), data.getExtras().getInt("y"), found);	
					if( requestCode == 10 ) 
							endPoint.setAdhocPlace(TrackFavEntry.RodzajMiejsca.GRUPAADHOC, 5, addressText , 
								data.getExtras().getInt("x"), data.getExtras().getInt("y"), found);
				}
			}
			// wybrany przystanek: indeks przesuniety o 1000000
			if( resultCode >= 1000000 )
			{
				// Stop choosers return the stop id plus 1000000, so a result of 1000042 selects
				// the stop with id 42. An id missing from stopsById is ignored.
				int stopIndex = resultCode - 1000000;
	    			BusStop stop =JaltevikApp.getTransitDataModel().stopsById.get(stopIndex);
				if( stop != null )
				{
					// Request codes 0 and 1 come from the plain stop list and 18 and 19 from the
					// favourite list. The second setPlace argument records which one was used.
					if( requestCode == 0 )
						startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stop.name);
					if( requestCode == 18 )
						startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 1, stop.name);
					if( requestCode == 19 )
						endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 1, stop.name);
					if( requestCode == 1 )
						endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stop.name);
				}
			}
		}
	}
		
    /**
     * Sets up the views in a fixed order. The preference is read before the option text is built,
     * the layout is inflated before any findViewById call, and both endpoints are created only
     * after the views they write into exist.
     */
    public final void initViews() {
    	
    	withTransfers = MainActivity.getInstance().prefs.getBoolean("zPrzesiadkami", true);
   	
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout variant depends on MainActivity.appInverted.
        inflater.inflate(MainActivity.appInverted ?R.layout.tracklist:R.layout.tracklist_dark, this);
        
    	searchText = (TextView) findViewById(R.id.tl_tv_search);
    	optionsLabel = (TextView) findViewById(R.id.tl_tv_options);
    	fromLabel = (TextView) findViewById(R.id.tl_tv_from_label);
    	fromName = (TextView) findViewById(R.id.tl_tv_from_name);
    	toLabel = (TextView) findViewById(R.id.tl_tv_to_label);
    	toName = (TextView) findViewById(R.id.tl_tv_to_name);
    	optionsValues = (TextView) findViewById(R.id.tl_tv_options_values);
    	optionsLayout = (LinearLayout) findViewById(R.id.tl_ll_options);
    	fromIcon = (ImageView) findViewById(R.id.tl_iv_icon_from);
    	toIcon = (ImageView) findViewById(R.id.tl_iv_icon_to);
        // Each endpoint is bound to its name, label and icon views, so calling setPlace on it
        // updates what the user sees.
        startPoint = new TrackEndpoint2(TrackFavEntry.Kierunek.SKAD, fromName, fromLabel, fromIcon);
        endPoint = new TrackEndpoint2(TrackFavEntry.Kierunek.DOKAD, toName, toLabel, toIcon);
        swapButton = (FloatingActionButton) findViewById (R.id.tl_iv_swap);
	
        optionsLayout.setVisibility(VISIBLE);
        
        // pierwszy build opcje
        dayType = JaltevikApp.getTransitDataModel().getDayType(); 
        dayCurrent = true; //Nowy TrackList zawsze z aktualnymi wybieramy aktualne
        secondOption = JaltevikApp.getTransitDataModel().getMinute();
	    // The first option text shows only the transfer mode and the "now" departure label,
	    // matching dayCurrent being true.
	    StringBuilder sb = new StringBuilder();
	    sb.append(withTransfers?context.getString(R.string.label_track_indirect):context.getString(R.string.label_track_direct));
	    sb.append("; ");
	    sb.append(context.getString(R.string.track_options_now_departures));
	    optionsValues.setText(sb.toString());
        
    	optionsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrackOptions();				
			}
		});
    	optionsLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrackOptions();				
			}
		});
    	fromLayout = (RelativeLayout) findViewById(R.id.tl_rl_from);
    	toLayout = (RelativeLayout) findViewById(R.id.tl_rl_to);
    	// Swapping is left entirely to the endpoint objects.
    	swapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPoint.swapWith(endPoint);
			}
		});
		
		// Both endpoint rows open the same kind chooser with request code 106; "pick_start" tells
		// it which endpoint is being set.
		fromLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(contextOf(NewTrackList.this), ChooseTrackStartStopActivity.class);
				intent.putExtra("pick_start",true);
				intent.putExtra("pick_type_index",0);
				MainActivity.getInstance().startActivityForResult(intent,106);
			}
		});
		toLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(contextOf(NewTrackList.this), ChooseTrackStartStopActivity.class);
				intent.putExtra("pick_start",false);
				intent.putExtra("pick_type_index",0);
				MainActivity.getInstance().startActivityForResult(intent,106);
			}
		});
        
    	// Search builds the arrays first, refreshes the time options when dayCurrent is set, and
    	// validates. Only after validation does it clear the city model history, send the arrays
    	// and options to the result screen, and store both endpoint names and kind ordinals in the
    	// app.
    	searchText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Context context = MainActivity.getInstance();
				final int skad[] = routeIndicesFor(startPoint);
				final int start_minuty[] = minutesFor(startPoint);
				final String start_nazwa = endpointLabel(startPoint);

				final int dokad[] = routeIndicesFor(endPoint);
				final int koniec_minuty[] = minutesFor(endPoint);

				final String koniec_nazwa = endpointLabel(endPoint);
				// Data i godzina aktualna w momencie szukania
				if( dayCurrent )
					secondOption = JaltevikApp.getTransitDataModel().getMinute();
				if( dayCurrent )
					dayType = JaltevikApp.getTransitDataModel().getDayType();
				boolean isAllValid  =  validateSelection( skad, dokad );
				if( isAllValid ) 
				{
					JaltevikApp.logMessage("skad: " + start_nazwa + " dokad: " + koniec_nazwa );
		    		JaltevikApp.getCityModel().clearHistory();
		    		final Intent intent = new Intent(contextOf(NewTrackList.this), TrackResultTR1Activity.class );

					intent.putExtra("track_skad_indeksy", skad);
					intent.putExtra("track_skad_minuty", start_minuty);

					intent.putExtra("track_dokad_indeksy", dokad);
					intent.putExtra("track_dokad_minuty", koniec_minuty);

					intent.putExtra("track_z_przesiadkami", withTransfers);

					intent.putExtra("track_options_second", secondOption);
					intent.putExtra("track_options_day", dayType.ordinal());

					JaltevikApp.setTrackStartName(startPoint.getName());
					JaltevikApp.setTrackEndName(endPoint.getName());			
					JaltevikApp.setTrackStartKind(startPoint.getPlaceType().ordinal());
					JaltevikApp.setTrackEndKind(endPoint.getPlaceType().ordinal());

					context.startActivity(intent);
				}  
			}
		});
    	
    }
    
	/**
	 * Checks run in a fixed order and the first failure shows its toast and returns false. The
	 * order is the same endpoint, a missing or empty start, a missing or empty finish, and then
	 * any stop id shared by both sides.
	 */
	public boolean validateSelection(int skad[], int dokad[] ) 
	{
		boolean isValid = true;
		if( startPoint.isSameAs(endPoint) ) {
			Toast.makeText(context, context.getString(R.string.toast_choose_two_different_stops), Toast.LENGTH_SHORT).show();
			isValid = false;
		} else {
			if( (skad == null) || (skad.length == 0) ) {
				Toast.makeText(context, context.getString(R.string.toast_start_group_empty), Toast.LENGTH_SHORT).show();
				isValid = false;
			} else {
				if( (dokad == null) || (dokad.length == 0) ) {
					Toast.makeText(context, context.getString(R.string.toast_finish_group_empty), Toast.LENGTH_SHORT).show();
					isValid = false;
				} else {
					if( hasOverlap( skad, dokad ) ) {
						Toast.makeText(context, context.getString(R.string.toast_start_finish_the_same), Toast.LENGTH_SHORT).show();
						isValid = false;
					}
				}
			}
		}
		return isValid;
	}
	
	/**
	 * True when any value appears in both arrays; for example [3,5] and [5,7] give true. break
	 * only leaves the inner loop, but result cannot go back to false once set.
	 */
	public final boolean hasOverlap( int[] t1, int t2[] ) 
	{
		boolean result = false;
		for(int a : t1)
			for(int b : t2)
				if( a == b ) {
					result = true;
					break;
				}
		return result;
	}
	
	/**
	 * Static accessors that read or change a list's fields or start its option screen, for code
	 * that holds only a NewTrackList reference.
	 */
	public static Context contextOf( NewTrackList trackList) {
		return trackList.context;
	}
	
	public static boolean isDayCurrent(NewTrackList trackList) {
		return trackList.dayCurrent;
	}
	/**
	 * Returns the value it stores.
	 */
	public static int setSecondOption(NewTrackList trackList, int second ) {
		trackList.secondOption = second;
		return second;
	}
	public static int getSecondOption(NewTrackList trackList ) {
		return trackList.secondOption ;
	}
	
	public static ConstJ.DNI getDayType(NewTrackList trackList ) {
		return trackList.dayType;
	}
	
	public static void launchOptions(NewTrackList trackList ) {
		trackList.openTrackOptions();
	}
	
	/**
	 * Restores both endpoints from their saved state. A saved stop is kept only if a stop with
	 * that exact name still exists. Any other saved kind is restored as a group when a group has
	 * that name. If nothing matches and there are stops, the endpoint falls back to the first stop
	 * in the list. An empty stop list leaves the endpoint unchanged. Afterwards the main activity,
	 * if present, is told that favourites changed.
	 */
	public void refreshEndpoints() 
	{
		JaltevikApp.logMessage("refreshPoczatekKoniec");
		
		ArrayList<BusStop> stops = JaltevikApp.getTransitDataModel().stops;
		
		String skad = startPoint.getSavedName();
		boolean foundSkad = false;
		if( (startPoint.getSavedPlaceType().equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK)) 
				&& (skad != null) ) {
        			for( int i = 0; i < stops.size(); i++) {
        				if( stops.get(i).name.equals(skad) ) {
        					foundSkad = true;
        					startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stops.get(i).name);
        					break;
        				}
        			}
		} else // grupy = jako start		
		{
				if( skad != null && !startPoint.getSavedPlaceType().equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK) )
					for( int i = 0; i < JaltevikApp.getCityModel().getGroupCount(); i++ ) 
						if( JaltevikApp.getCityModel().getGroupName(i).equals(skad)) {
							foundSkad = true;
							startPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, skad);
							break;
						}
		}
		if( !foundSkad && // jesli nic nie znalazl, ustaw pierwszy przystanek na liscie
				(stops.size() > 0) ) {
			JaltevikApp.logMessage("refreshPoczatekKoniec false == foundSkad");
    			DebugLog.debug("NewTrackList->", "nie znaleziono przycisku SKAD w prefs");
    			startPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stops.get(0).name );
		}
		
		// szukaj przystankow dokad
		String dokad = endPoint.getSavedName();
		boolean foundDokad = false;
		if( (endPoint.getSavedPlaceType().equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK))
				&& (dokad != null) ) {
				for( int i = 0; i < stops.size(); i++) {
						if( stops.get(i).name.equals(dokad) ) {
							foundDokad = true;
							endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stops.get(i).name);
							break;
						}
				}
		} else // grupy = jako koniec		
		{
				if( dokad != null && !endPoint.getSavedPlaceType().equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK) )
					for( int i = 0; i < JaltevikApp.getCityModel().getGroupCount(); i++ ) 
						if( JaltevikApp.getCityModel().getGroupName(i).equals(dokad)) {
							foundDokad = true;
							endPoint.setPlace(TrackFavEntry.RodzajMiejsca.GRUPA, 2, JaltevikApp.getCityModel().getGroupName(i));
							break;
						}
		}
		
		if(!foundDokad
				&& (stops.size() > 0) ){
			JaltevikApp.logMessage("refreshPoczatekKoniec false == foundDokad");
    			DebugLog.debug("NewTrackList->", "nie znaleziono przycisku DOKAD w prefs");
    			endPoint.setPlace(TrackFavEntry.RodzajMiejsca.PRZYSTANEK, 0, stops.get(0).name);
		}
		
		final MainActivity activity = MainActivity.getInstance();
		if(activity != null )
			activity.onFavoritesChanged();
}

/**
 * Reloads the transfer preference and passes all current options to the option screen. It uses
 * startActivity, so this view gets nothing back from that call.
 */
public final void openTrackOptions() {
    	final Intent intent = new Intent(context, TrackOptionsActivity.class);
    	intent.putExtra("track_options_model_tr2", false);
		withTransfers = MainActivity.getInstance().prefs.getBoolean("zPrzesiadkami", true);
    	intent.putExtra( "track_options_changes", withTransfers);
    	intent.putExtra( "track_options_day", dayType.ordinal());
    	intent.putExtra( "track_options_second", secondOption);
    	intent.putExtra( "track_options_day_current", dayCurrent);
    	context.startActivity(intent);
    }

	/**
	 * Copies the kinds and names of the favourite at this index into both endpoints. An index
	 * outside favoriteTracks makes get throw. The main activity then switches to tab 3.
	 */
	public void applyFavorite(int currentlyEditedFavorite) {
    		TrackFavEntry fav = JaltevikApp.getTransitDataModel().favoriteTracks.get(currentlyEditedFavorite);
    		startPoint.setPlace(fav.rodzaj, 0, fav.nazwa);
    		endPoint.setPlace(fav.rodzaj1, 0, fav.nazwa1);
    	
    		MainActivity.getInstance().switchToTab(3);
		
	}

	/**
	 * Replaces the option text and all four option values, which the next search and
	 * openTrackOptions read. Passing dayCurrent true makes the next search ignore the day and
	 * second values set here.
	 */
	public void setOptionsValues(String options, boolean isChangesEnabled, ConstJ.DNI day, int second, boolean dayCurrent) {
		optionsValues.setText(options);
		this.withTransfers = isChangesEnabled;
		this.dayType = day;
		this.secondOption = second;
		this.dayCurrent = dayCurrent;
		
	}
	
}
