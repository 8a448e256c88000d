/*
 * Draws transit data on an interactive map in one of several modes: a route of one to three legs,
 * a single line, a chosen stop, or the stops near a chosen point. onCreate loads the layout, asks
 * for the map asynchronously and checks location permission. onMapReady then wires listeners and
 * views, builds the StopOverlay and calls applyArguments, which reads the static selections and
 * intent extras, widens the minX/maxX/minY/maxY box and ends in updateCamera to centre the camera
 * and draw pins, polylines and labels. Later camera moves go through onCameraChanged, which
 * debounces either a nearby-stop search or a label refresh on the handler. The static selections,
 * the bounds fields, boundsBuilder, markers and nearStops are shared by all these paths, with
 * nearStops read under lock.
 */
package com.jaltevik.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.ThemeHelper;
import com.jaltevik.CameraUpdateWrapper;
import com.jaltevik.TrackSegment;
import com.jaltevik.DebugLog;
import com.jaltevik.LineFinder;
import com.jaltevik.Stop;
import com.jaltevik.ErrorLogger;
import com.jaltevik.LineInfo;
import com.jaltevik.SingleChangeTrack;
import com.jaltevik.GeoPoint;
import com.jaltevik.OneChangeTrack;
import com.jaltevik.TrackItemTwoChanges;
import com.jaltevik.TrackBase;
import com.jaltevik.NearestStopsFinder;
import com.jaltevik.NearbyStops;
import com.jaltevik.StoreFlavor;
import com.jaltevik.trcommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import pl.obsalix.msb.maps.CameraUpdateFactory;
import pl.obsalix.msb.maps.Map;
import pl.obsalix.msb.maps.MapFragment;
import pl.obsalix.msb.maps.OnMapReadyCallback;
import pl.obsalix.msb.maps.Projection;
import pl.obsalix.msb.maps.model.BitmapDescriptorFactory;
import pl.obsalix.msb.maps.model.CameraPosition;
import pl.obsalix.msb.maps.model.LatLng;
import pl.obsalix.msb.maps.model.LatLngBounds;
import pl.obsalix.msb.maps.model.Marker;
import pl.obsalix.msb.maps.model.MarkerOptions;
import pl.obsalix.msb.maps.model.PolylineOptions;
import pl.obsalix.msb.maps.model.VisibleRegion;

/**
 * The overlay, okButton, the two lines and both tasks are created in onMapReady and used directly
 * by applyArguments, updateCamera and the camera-change tasks, so they must exist before those
 * run.
 */
public class MyMapActivity2 extends BaseActivity implements View.OnClickListener, OnMapReadyCallback
{
	/**
	 * Created in onMapReady after density is known, because the StopOverlay constructor scales its
	 * text, strokes and pin offsets by density.
	 */
	public StopOverlay overlay; 
	/**
	 * Null until onMapReady delivers it and again after onDestroy; onPause, onResume and the
	 * options menu wrap their map calls in catch blocks.
	 */
	public Map map;
	
	/**
	 * Set by calculateNearPoints when more than 100 stops fall in the visible region; while it is
	 * true, drawLabeledMarkers draws nothing.
	 */
	public boolean tooManyPoints = false;
	/**
	 * Copied from the "address" extra and handed unchanged to the nearest-stops screen when OK is
	 * pressed.
	 */
	public String address = null;
	
	/**
	 * Static, so it outlives the instance. A non-null value sets mapMode to 3 unless extras
	 * replace it, and makes updateCamera draw the line and its stop labels.
	 */
	public static LineInfo selectedTrack;
	/**
	 * Stop whose own position or sub-stop positions get red pins; in mode 0 applyArguments also
	 * reads its x and y to centre the camera.
	 */
	public static Stop selectedStop;
	/**
	 * Position drawn as a blue pin in mode 5; unlike the other static selections, onDestroy leaves
	 * it set.
	 */
	public static GeoPoint selectedPosition;
	
	/**
	 * Only SingleChangeTrack, OneChangeTrack and TrackItemTwoChanges are drawn or included in the
	 * bounds; any TrackBase still supplies the toolbar title.
	 */
	public static TrackBase currentRoute;
	public static boolean isRouteLoaded;
	
	/**
	 * Runs once the map fragment delivers the map. Views and both tasks are set up before
	 * applyArguments, because it and updateCamera use okButton, the lines and the overlay. Only
	 * afterwards is boundsBuilder, as left by the last draw call, used for the opening animation.
	 */
	@Override
	public void onMapReady(final Map map)
	{
		this.map = map;
		
		map.getUiSettings().setZoomControlsEnabled(true);
		// Enabled here only if permission was already granted; otherwise
		// onRequestPermissionsResult turns the layer on later.
		if(hasLocationPermission)
		{
			this.map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}
		
		this.map.setOnMyLocationButtonClickListener(new Map.MyLocationButtonClickListener()
		{
			@Override public boolean onMyLocationButtonClick()
			{
				return false;
			}
		});
		
		// Every camera move goes through onCameraChanged, which picks between a nearby-stop search
		// and a label refresh by mapMode.
		this.map.setOnCameraMoveListener(() -> onCameraChanged());
		
		// The button starts hidden; applyArguments shows it in modes 4 and 5.
		okButton = findViewById(R.id.mymap_btnOK);
		okButton.setOnClickListener(this);
	    
		// Hidden until calculateNearPoints sends message 6 for a crowded view.
		tooMuchText = findViewById(R.id.mymap_txtTooMuch);
	    tooMuchText.setVisibility(View.INVISIBLE);
	    
	    // Made visible by updateCamera in modes 4 and 5, where the camera target is the point
	    // being chosen.
	    horizontalLine = findViewById(R.id.mymap_v_line_horizontal);
	    verticalLine = findViewById(R.id.mymap_v_line_vertical);
	    
	    // Posted with a 300 ms delay by onCameraChanged in modes 4, 5 and 6, so a burst of moves
	    // leads to one search.
	    calculateNearPointsTask = new Runnable()
	    {
		    public void run()
		    {
		    	calculateNearPoints();
		    }
	    };
	    
	    // Runs 200 ms after a zoom change outside the nearby-stop modes, because the label overlap
	    // test uses screen distances that change with zoom.
	    refreshMarkersTask = new Runnable()
	    {
	    	public void run()
	        {
	    		// Only the markers of the latest drawLabeledMarkers call are tracked, since that
	    		// method replaces the list; pins and polylines stay on the map.
	    		if(null != markers)
	    		{
		    		for(int i = 0; i < markers.size(); i++)
		    		{
	    			    markers.get(i).remove();
		    		}
	    		}
	    		
	        	// Only the route's labels are redrawn; its polylines and coloured pins from
	        	// updateCamera are left in place.
	        	if(null != currentRoute)
			    {
			        if(currentRoute instanceof SingleChangeTrack)
			        {
			        	overlay.drawRouteMarkers(currentRoute, 5);
			        }
			        if(null != currentRoute && currentRoute instanceof OneChangeTrack)
			        {
			        	overlay.drawRouteMarkers(currentRoute, 5);
			        }
			        if(null != currentRoute && currentRoute instanceof TrackItemTwoChanges)
			        {
			        	overlay.drawRouteMarkers(currentRoute, 5);
			        }
			    }  
	        	
	        	if(null != selectedTrack)
	    		{
	        		overlay.drawTrackPoints(selectedTrack, 5);
	    		}

	        	// Passes zoomState, the pin size chosen by updateCamera, as the bitmap index.
	        	if(null != selectedStop)
	        	{
		        	overlay.drawStopMarkers(zoomState);
	        	}
	         }
	    }; 
	    
	    // Must follow the assignment of density in onCreate, and must precede applyArguments just
	    // below, which draws through it.
	    overlay = new StopOverlay();
		
		Bundle extras = getIntent().getExtras();
		// Extras may be null here, for example when the activity is started without any.
		applyArguments(extras);
		
		// boundsBuilder holds what the last draw left: the pin points for two- and three-leg
		// routes, the points of the last polyline for a line or one-leg route, or null after
		// drawStopMarkers or when nothing was drawn.
		if(boundsBuilder != null)
        {
	        ErrorLogger.log("builder != null");
	        
	        try
	        {
	            // Any exception from build or animateCamera is ignored, and the camera stays where
	            // updateCamera put it.
	            CameraUpdateWrapper cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), cameraPadding);
	            this.map.animateCamera(cu);
	            
	            ErrorLogger.log("moveCamera");
	        }
	        catch (Exception exc)
	        {
	        }
        }
	}
	
	/**
	 * Holds the paints and the pin bitmaps and turns routes, lines and stops into map markers and
	 * polylines; it draws on the outer map, replaces boundsBuilder and fills markers.
	 */
	public class StopOverlay
	{
		/**
		 * Line colour for the first and third legs and for single lines; only its colour reaches
		 * the polyline.
		 */
		public Paint trackPaint;
		public Paint trackDashPaint;
		/**
		 * Dashed copy of trackPaint, recoloured to translucent red (alpha 100 of 255).
		 */
		public Paint trackHighlightPaint;
		
		/**
		 * Blue; used for the middle leg of two- and three-leg routes.
		 */
		public Paint routePaint;
		public Paint routeDashPaint;
		public Paint routeHighlightPaint;
		
		/**
		 * 16 density-scaled pixels; its text size also sets the label bitmap height in
		 * drawLabeledMarkers.
		 */
		public Paint labelPaint;
		/**
		 * White at alpha 100, so label bitmaps are translucent behind the dark grey text.
		 */
		public Paint labelBackgroundPaint;
		
		/**
		 * One x,y pair per size index: 7 dp for indices 0 and 1, 5 dp for index 2.
		 */
		public int[][] pinOffsets;
	    /**
	     * Each pin array is indexed by sizeIndex and holds the big, medium and small drawables in
	     * that order.
	     */
	    public Bitmap[] redPinBitmaps;
	    public Bitmap[] yellowPinBitmaps;
	    public Bitmap[] greenPinBitmaps;
	    public Bitmap[] bluePinBitmaps;
	    /**
	     * Indices 0 and 1 both hold the markm bitmap; only index 2 uses marks.
	     */
	    public Bitmap[] markerBitmaps;
	    
	    //size 0 - big; 1 - medium; 2 - small
		public int sizeIndex = 0;
		
		/**
		 * Needs density already set, and decodes all 15 pin and marker bitmaps once, up front.
		 */
		public StopOverlay()
		{
			
			labelPaint = new Paint();
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setColor(Color.DKGRAY);
			labelPaint.setTextSize(16 * density);
			labelPaint.setAntiAlias(true);

			labelBackgroundPaint = new Paint();
			labelBackgroundPaint.setStyle(Paint.Style.FILL);
			labelBackgroundPaint.setColor(Color.WHITE);
			labelBackgroundPaint.setAlpha(100);
			
			trackPaint = new Paint();
	    	trackPaint.setDither(true);
	        trackPaint.setColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
	        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        trackPaint.setStrokeJoin(Paint.Join.ROUND);
	        trackPaint.setStrokeCap(Paint.Cap.ROUND);
	        trackPaint.setStrokeWidth(4 * density);
	        
	        trackDashPaint = new Paint(trackPaint);
	        // Dashes of 6 px on and 6 px off, starting 1 px into the pattern.
	        trackDashPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 1));
	        trackHighlightPaint = new Paint(trackDashPaint);
	        trackHighlightPaint.setColor(Color.argb(100, 255, 0, 0));
	        
	        routePaint = new Paint();
	        routePaint.setColor(Color.BLUE); 
	        routePaint.setDither(true);
	        routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        routePaint.setStrokeJoin(Paint.Join.ROUND);
	        routePaint.setStrokeCap(Paint.Cap.ROUND);
	        routePaint.setStrokeWidth(4 * density);
	        
	        routeDashPaint = new Paint(routePaint);
	        routeDashPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 1));
	        routeHighlightPaint = new Paint(routeDashPaint);
	        routeHighlightPaint.setColor(Color.argb(100, 0, 0, 255));
	        
	        // With density 2 this gives {14,14}, {14,14} and {10,10}.
	        pinOffsets = new int[][] { {(int)(7*density), (int)(7*density)}, {(int)(7*density), (int)(7*density)}, {(int)(5*density), (int)(5*density)} };
	        
	    	redPinBitmaps = new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_b), BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_m), BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_s)};
	    	yellowPinBitmaps = new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_b), BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_m), BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_s)};
	    	greenPinBitmaps = new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_b), BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_m), BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_s)};
	    	bluePinBitmaps = new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_b), BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_m),  BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_s)};
	    	
	    	markerBitmaps = new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.markm), BitmapFactory.decodeResource(getResources(), R.drawable.markm),  BitmapFactory.decodeResource(getResources(), R.drawable.marks)};
	        
		}
		
		/**
		 * Blue pin at selectedPosition, sized by sizeIndex; nothing is drawn when it is null.
		 */
		public final void drawSelectedPosition()
		{
			if(selectedPosition != null)
			{
				LatLng location = new LatLng(selectedPosition.getLatitude(), selectedPosition.getLongitude());
				MarkerOptions mop = new MarkerOptions();
				mop.position(location);
				mop.icon(BitmapDescriptorFactory.fromBitmap(bluePinBitmaps[sizeIndex]));
				map.addMarker(mop);
			}
		}
		
		/**
		 * Labels every stop of the line in stop order, so earlier stops win where labels would
		 * overlap.
		 */
		public final synchronized void drawTrackPoints(LineInfo si, int padding)
		{
			final List<LineFinder> points = Arrays.asList(si.stops);
			drawLabeledMarkers(points, padding);
		}
		
	    /**
	     * Collects each leg's stops from its start to its end index inclusive and labels them. For
	     * two- and three-leg routes, contains drops a stop equal to one already collected, so two
	     * legs of 3 and 4 stops that share their change stop give 6 candidates.
	     */
	    public final synchronized void drawRouteMarkers(TrackBase route, final int padding)
	    {
	    	List<LineFinder> points = new ArrayList<LineFinder>();
	        // A one-leg route needs no duplicate check.
	        if(route instanceof SingleChangeTrack)
	        {
	        	SingleChangeTrack r = (SingleChangeTrack)route;
	        	TrackSegment st1 = r.firstLeg;
		        for(int i = st1.getStartIndex(); i <= st1.getEndIndex(); i++)
		        {
		        	points.add(st1.getLine().stops[i]);
		        }
	        }
	        if(route instanceof OneChangeTrack)
	        {
	        	OneChangeTrack r = (OneChangeTrack)route;
	        	TrackSegment st1 = r.firstLeg;
	        	for(int i = st1.getStartIndex(); i <= st1.getEndIndex(); i++)
		        {
		        	LineFinder sb = st1.getLine().stops[i];
		        	if(!points.contains(sb))
		        		points.add(sb);
		        }
	        	TrackSegment st2 = r.secondLeg;
	        	for(int i = st2.getStartIndex(); i <= st2.getEndIndex(); i++)
		        {
	        		LineFinder sb = st2.getLine().stops[i];
	        		if(!points.contains(sb))
		        		points.add(sb);
		        }
	        }
	        if(route instanceof TrackItemTwoChanges)
	        {
	        	TrackItemTwoChanges r = (TrackItemTwoChanges)route;
	        	
	        	TrackSegment st1 = r.firstLeg;
	            for(int i = st1.getStartIndex(); i <= st1.getEndIndex(); i++)
		        {
	            	LineFinder sb = st1.getLine().stops[i];
	            	if(!points.contains(sb))
		        		points.add(sb);
		        }
	            
	            TrackSegment st2 = r.secondLeg;
	            for(int i = st2.getStartIndex(); i <= st2.getEndIndex(); i++)
		        {
	            	LineFinder sb = st2.getLine().stops[i];
	            	if(!points.contains(sb))
		        		points.add(sb);
		        }
	            
	            TrackSegment st3 = r.thirdLeg;
	            for(int i = st3.getStartIndex(); i <= st3.getEndIndex(); i++)
		        {
	            	LineFinder sb = st3.getLine().stops[i];
	            	if(!points.contains(sb))
		        		points.add(sb);
		        }
	        }
	        
	        drawLabeledMarkers(points, padding);
	    }
	    
	    // Draws the name labels, skipping those that would overlap an already drawn label
	    public final synchronized void drawLabeledMarkers(List<? extends LineFinder> points, final int padding)
	    {
	    	// A null list, such as nearStops before the first search, or a crowded view draws
	    	// nothing and leaves markers as it was.
	    	if(points == null || tooManyPoints) return;
	    	
   			// Holds only the rectangles placed in this call, so labels from earlier calls are not
   			// tested for overlap.
   			List<Rect> labelRects = new ArrayList<Rect>();    			
   		    // The projection is taken once, so every rectangle is measured at the same camera.
   		    Projection projection = map.getProjection();
   		    
   		    // Replaced on every call; refreshMarkersTask can remove only the labels of the most
   		    // recent call.
   		    markers = new ArrayList<Marker>();
   		    
   		    for(LineFinder point : points)
   		    {
   		    	// Stops without a position get no label and take no space.
   		    	if(!point.hasLocation()) continue;
   		    	
   		    	LatLng coordinate = new LatLng(UtilsCommon.microToDouble(point.y), UtilsCommon.microToDouble(point.x));
   		    	
   		    	// Callers pass a padding of 5. With 16 px text and a 100 px name that is a
   		    	// 120 × 26 bitmap with the text drawn 10 px in.
   		    	int w = (int)labelPaint.measureText(point.getName()) + 4*padding;
   		    	int h = (int)(labelPaint.getTextSize()) + 2*padding;
   		    	
   		    	// The rectangle starts at the projected point and extends w to the right and h
   		    	// down, in screen pixels.
   		    	Point p = projection.toScreenLocation(coordinate);
   		    	Rect r = new Rect(p.x, p.y, p.x+w, p.y+h);
   		    	
   		    	boolean free = true;
   		    	// One intersection is enough to drop this label, so the first point in list order
   		    	// keeps its place. Example: two stops 30 px apart horizontally with 120 px labels
   		    	// overlap, and only the first is labelled.
   		    	for(int i = 0; i < labelRects.size(); i++)
   		    	{
   		    		if(Rect.intersects(labelRects.get(i), r))
   		    			free = false;
   		    	}
   		    	
   		    	if(free)
   		    	{
   		    		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
   		    		
   		    		Canvas c = new Canvas(b);
   		    		c.drawPaint(labelBackgroundPaint);
   		    		// Text starts 2*padding in, with its baseline at the text size, so descenders
   		    		// reach into the lower padding.
   		    		c.drawText(point.getName(), 2*padding, labelPaint.getTextSize(), labelPaint);
   		    		
   		    		MarkerOptions mopt = new MarkerOptions();
   		    		mopt.position(coordinate);
   		    		mopt.icon(BitmapDescriptorFactory.fromBitmap(b));
   		    		// Anchored at the left edge and the vertical middle, so the label begins at
   		    		// the stop and is centred on it vertically.
   		    		mopt.anchor(0.0f, 0.5f); 
	            		
	            	// Kept so that refreshMarkersTask can remove it on the next zoom change.
	            	markers.add(map.addMarker(mopt));
	         		
			 	    labelRects.add(r);
   		    	}
   		    }
	    }
	    
	    /**
	     * Draws red pins at each sub-stop of selectedStop, or at the stop itself when it has none.
	     * The parameter, passed zoomState, picks the pin size and hides the sizeIndex field.
	     */
	    public final void drawStopMarkers(final int sizeIndex)
	    {
	    	// Clearing boundsBuilder stops onMapReady from animating to bounds left by route or
	    	// line drawing.
	    	boundsBuilder = null;
	    	if(selectedStop.subStops.size() > 0)
	    	{
		    	for(int i = 0; i < selectedStop.subStops.size(); i++)
		    	{
		    		// y is taken as latitude and x as longitude, each divided by 1E6 here.
		    		GeoPoint geoPoint = new GeoPoint(selectedStop.subStops.get(i).y/1E6, selectedStop.subStops.get(i).x/1E6);
		        	LatLng location = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
		    		MarkerOptions mop = new MarkerOptions();
		    		mop.position(location);
		    		mop.icon(BitmapDescriptorFactory.fromBitmap(redPinBitmaps[sizeIndex]));
		    		map.addMarker(mop);
		    	}
	    	}
	    	else
	    	{
	    		GeoPoint geoPoint = new GeoPoint(selectedStop.y/1E6, selectedStop.x/1E6);
	        	LatLng location = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
	    		MarkerOptions mop = new MarkerOptions();
	    		mop.position(location);
	    		mop.icon(BitmapDescriptorFactory.fromBitmap(redPinBitmaps[sizeIndex]));
	    		map.addMarker(mop);
	    	}
	    }
	    
	    /**
	     * Draws both legs as polylines, then a green pin at the first leg's start, a yellow one at
	     * the second leg's start and a red one at the second leg's end, and fits the camera to
	     * those pins.
	     */
	    public final void drawDoubleRoute(OneChangeTrack route)
	    {
	    	drawRoute(route.firstLeg, trackPaint, trackDashPaint, trackHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    	// The second leg gets routePaint's blue, so the change of line stands out.
	    	drawRoute(route.secondLeg, routePaint, routeDashPaint, routeHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
		    
	    	// Discards the bounds drawRoute built from the leg points; the camera fits only the
	    	// pin positions.
	    	boundsBuilder = new LatLngBounds.Builder();
	    	
	    	TrackSegment st1 = route.firstLeg;
	        LineFinder sb1 = st1.getLine().stops[st1.getStartIndex()];
	        if(sb1.hasLocation())
	        {
	        	LatLng coordinate1 = new LatLng(UtilsCommon.microToDouble(sb1.y), UtilsCommon.microToDouble(sb1.x));
	            boundsBuilder.include(coordinate1);
	            MarkerOptions mop1 = new MarkerOptions();
	            mop1.position(coordinate1);
	            mop1.icon(BitmapDescriptorFactory.fromBitmap(greenPinBitmaps[sizeIndex]));
		        map.addMarker(mop1);
	        }
	        TrackSegment st2 = route.secondLeg;
	        // The second leg's start marks the change; the first leg's end gets no pin of its own.
	        LineFinder sb2 = st2.getLine().stops[st2.getStartIndex()];
	        if(sb2.hasLocation())
	        {
	        	LatLng coordinate2 = new LatLng(UtilsCommon.microToDouble(sb2.y), UtilsCommon.microToDouble(sb2.x));
	            boundsBuilder.include(coordinate2);
		        MarkerOptions mop2 = new MarkerOptions();
		        mop2.position(coordinate2);
		        mop2.icon(BitmapDescriptorFactory.fromBitmap(yellowPinBitmaps[sizeIndex]));
		        map.addMarker(mop2);
	        }
	        LineFinder sb3 = st2.getLine().stops[st2.getEndIndex()];
	        if(sb3.hasLocation())
	        {
		        LatLng coordinate3 = new LatLng(UtilsCommon.microToDouble(sb3.y), UtilsCommon.microToDouble(sb3.x));
		        boundsBuilder.include(coordinate3);
		        MarkerOptions mop3 = new MarkerOptions();
		        mop3.position(coordinate3);
		        mop3.icon(BitmapDescriptorFactory.fromBitmap(redPinBitmaps[sizeIndex]));
		        map.addMarker(mop3);
	        }
	        
	        // Any exception from building the bounds or from animating is ignored.
	        try
	        {
	            CameraUpdateWrapper cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), cameraPadding);
	            map.animateCamera(cu);
	        }
	        catch (Exception exc)
	        {
	        }
	    }
	    
	    /**
	     * Same scheme as drawDoubleRoute with three legs: outer legs in the track colour, the
	     * middle one in the route colour. Pins are green at the start, yellow at the first change,
	     * green at the second change and red at the end.
	     */
	    public final void drawTripleRoute(TrackItemTwoChanges route)
	    {
	    	drawRoute(route.firstLeg, trackPaint, trackDashPaint, trackHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    	drawRoute(route.secondLeg, routePaint, routeDashPaint, routeHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    	drawRoute(route.thirdLeg, trackPaint, trackDashPaint, trackHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    	
	    	boundsBuilder = new LatLngBounds.Builder();
	    	
	    	TrackSegment st1 = route.firstLeg;
	        LineFinder sb1 = st1.getLine().stops[st1.getStartIndex()];
	        if(sb1.hasLocation())
	        {
	        	LatLng startPoint = new LatLng(UtilsCommon.microToDouble(sb1.y), UtilsCommon.microToDouble(sb1.x));
	            boundsBuilder.include(startPoint);
	            MarkerOptions mop1 = new MarkerOptions();
	            mop1.position(startPoint);
	            mop1.icon(BitmapDescriptorFactory.fromBitmap(greenPinBitmaps[sizeIndex]));
		        map.addMarker(mop1);
	        }
	        TrackSegment st2 = route.secondLeg;
	        LineFinder sb2 = st2.getLine().stops[st2.getStartIndex()];
	        if(sb2.hasLocation())
	        {
	        	LatLng coordinate1 = new LatLng(UtilsCommon.microToDouble(sb2.y), UtilsCommon.microToDouble(sb2.x));
	            boundsBuilder.include(coordinate1);
	            MarkerOptions mop1 = new MarkerOptions();
	            mop1.position(coordinate1);
	            mop1.icon(BitmapDescriptorFactory.fromBitmap(yellowPinBitmaps[sizeIndex]));
		        map.addMarker(mop1);
	        }
	        TrackSegment st3 = route.thirdLeg;
	        LineFinder sb3 = st3.getLine().stops[st3.getStartIndex()];
	        if(sb3.hasLocation())
	        {
	            LatLng coordinate3 = new LatLng(UtilsCommon.microToDouble(sb3.y), UtilsCommon.microToDouble(sb3.x));
	            boundsBuilder.include(coordinate3);
	            MarkerOptions mop3 = new MarkerOptions();
	            mop3.position(coordinate3);
	            mop3.icon(BitmapDescriptorFactory.fromBitmap(greenPinBitmaps[sizeIndex]));
	    		map.addMarker(mop3);
	        }
	        LineFinder sb4 = st3.getLine().stops[st3.getEndIndex()];
	        if(sb4.hasLocation())
	        {
	            LatLng coordinate4 = new LatLng(UtilsCommon.microToDouble(sb4.y), UtilsCommon.microToDouble(sb4.x));
	            boundsBuilder.include(coordinate4);
		        MarkerOptions mop4 = new MarkerOptions();
		        mop4.position(coordinate4);
		        mop4.icon(BitmapDescriptorFactory.fromBitmap(redPinBitmaps[sizeIndex]));
		        map.addMarker(mop4);
	        }
	        try
	        {
	            CameraUpdateWrapper cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), cameraPadding);
	            map.animateCamera(cu);
	        }
	        catch (Exception exc)
	        {
	        }
	    }
	    
	    /**
	     * Draws the line with the track paint and the marker bitmap for the current sizeIndex,
	     * which leaves boundsBuilder holding the line's points.
	     */
	    public final void drawTrack(LineInfo track)
	    {
	    	MyMapActivity2.this.drawTrack(track, trackPaint, trackDashPaint, trackHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    }
	    
	    /**
	     * Draws the one leg, then a green pin at its start and a red one at its end. boundsBuilder
	     * keeps all leg points and the camera is not moved here.
	     */
	    public final void drawSingleRoute(SingleChangeTrack route)
	    {
	    	drawRoute(route.firstLeg, trackPaint, trackDashPaint, trackHighlightPaint, markerBitmaps[sizeIndex], pinOffsets[sizeIndex][0], pinOffsets[sizeIndex][1]);
	    	
	        TrackSegment st1 = route.firstLeg;
	        LineFinder sb1 = st1.getLine().stops[st1.getStartIndex()];
	        if(sb1.hasLocation())
	        {
	        	LatLng startPoint = new LatLng(UtilsCommon.microToDouble(sb1.y), UtilsCommon.microToDouble(sb1.x));
	            MarkerOptions mop1 = new MarkerOptions();
	            mop1.position(startPoint);
	            mop1.icon(BitmapDescriptorFactory.fromBitmap(greenPinBitmaps[sizeIndex]));
		        map.addMarker(mop1);
	        }
	        TrackSegment st2 = route.firstLeg;
	        LineFinder sb2 = st2.getLine().stops[st2.getEndIndex()];
	        if(sb2.hasLocation())
	        {
	            LatLng endPoint = new LatLng(UtilsCommon.microToDouble(sb2.y), UtilsCommon.microToDouble(sb2.x));
	            MarkerOptions mop2 = new MarkerOptions();
	            mop2.position(endPoint);
	            mop2.icon(BitmapDescriptorFactory.fromBitmap(redPinBitmaps[sizeIndex]));
	    		map.addMarker(mop2);
	        }
	    }
	}
	
	
	
	/**
	 * Serialises calculateNearPoints with the mode-5 drawing in updateCamera, both of which read
	 * nearStops.
	 */
	public final ReentrantLock lock = new ReentrantLock();

	public TextView tooMuchText = null;
	
	public Runnable calculateNearPointsTask;
	
	/**
	 * Bound to the looper of the thread that constructs the activity. Message 6 shows the
	 * too-many-stops text and 7 hides it; calculateNearPoints sends both.
	 */
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(6 == msg.what)
			{
				tooMuchText.setVisibility(View.VISIBLE);
			}
			if(7 == msg.what)
			{
				tooMuchText.setVisibility(View.INVISIBLE);
			}
		};
	};
	
	// Map mode from the "mapmode" extra: -1 unknown, 0 - stop map, 3 - track map,
	// 4 - point choose, 5 - nearest stops after choose, 6 - nearest stops
	public int mapMode = -1;
	
	/**
	 * Shown in modes 4 and 5; pressing it opens nearest stops around the camera target.
	 */
	public TextView okButton;
	/**
	 * Box in the raw micro units of stop x (longitude) and y (latitude). Each side starts at the
	 * opposite extreme, so the first included point sets both ends; with nothing included,
	 * updateCamera's midpoint is 0 on both axes before conversion.
	 */
	public double minX = Double.MAX_VALUE;
	public double maxX = -Double.MAX_VALUE;
	public double minY = Double.MAX_VALUE;
	public double maxY = -Double.MAX_VALUE;
	
	/**
	 * Null, or the bounds most recently built by a draw method; onMapReady reads it for the
	 * opening animation.
	 */
	public LatLngBounds.Builder boundsBuilder;
	/**
	 * Display density, set in onCreate before the overlay is built.
	 */
	public float density = 1f;
	
    /**
     * Padding passed to newLatLngBounds whenever a route or the opening view is fitted.
     */
    public int cameraPadding = 50;
    public boolean hasLocationPermission = false;
	
	/**
	 * In modes 4, 5 and 6 every move restarts a 300 ms timer for calculateNearPoints, so only the
	 * last move of a drag starts a search. In other modes only a zoom change counts, restarting a
	 * 200 ms timer for refreshMarkersTask; panning alone redraws nothing.
	 */
	private void onCameraChanged()
	{
		CameraPosition cameraPosition = map.getCameraPosition();
		
		if(4 == mapMode || 5 == mapMode || 6 == mapMode)
		{
	        handler.removeCallbacks(calculateNearPointsTask);
	        handler.postDelayed(calculateNearPointsTask, 300);
		}
		else
		{
			// Compared with the zoom recorded by updateCamera or by the previous zoom change.
			if(cameraPosition.getZoom() != lastZoom)
			{
				lastZoom = cameraPosition.getZoom();
				
				handler.removeCallbacks(refreshMarkersTask);
				handler.postDelayed(refreshMarkersTask, 200);
			}
		}
	}
	
	/**
	 * Pin size index 0, 1 or 2, chosen in updateCamera from the zoom and passed to
	 * drawStopMarkers.
	 */
	public int zoomState = 0;
	
    /**
     * Last zoom seen, so pans without a zoom change skip the label refresh.
     */
    public float lastZoom;
    
    public Runnable refreshMarkersTask;
    /**
     * Label markers of the latest drawLabeledMarkers call; null until the first call.
     */
    public List<Marker> markers;
    public View horizontalLine;
    public View verticalLine;
    
    /**
     * Rebuilt by every search. It is volatile and read under lock because updateCamera also reads
     * it in mode 5, and it is null before the first search.
     */
    public volatile ArrayList<Stop> nearStops = null;
    
    /**
     * Clears the map, asks NearbyStops for stops around the camera target, keeps those strictly
     * inside the visible region, and then either draws coloured pins and labels or shows the
     * warning.
     */
    public final void calculateNearPoints()
	{
		ErrorLogger.log("calculateNearPoints");
		
		lock.lock();
		try
		{
			// Removes every marker and polyline, including any drawn route, so mode 5 redraws the
			// selected position right after.
			map.clear();
	        
	        if(mapMode == 5)
	        {
	        	overlay.drawSelectedPosition();
	        }
	        // 100 is only an initial capacity; the limit is enforced in the loop below.
	        nearStops = new ArrayList<Stop>(100);
	        
	        // The empty provider name is accepted; this Location only carries the camera target to
	        // findNear.
	        Location location = new Location("");
	        location.setLatitude(map.getCameraPosition().getTarget().getLatitude());
	        location.setLongitude(map.getCameraPosition().getTarget().getLongitude());
	        
	        ArrayList<Stop> points = NearbyStops.findNear(
	    		JaltevikApp.getTr2Model(), location);
	        
	        ErrorLogger.log("nearest points: " + points.size());
	
			LatLng topLeft, bottomRight;
			VisibleRegion vr = map.getProjection().getVisibleRegion();
	
			// Far-left is the top-left corner and near-right the bottom-right, so longitude rises
			// and latitude falls between them.
			topLeft = vr.getFarLeft();
			bottomRight = vr.getNearRight();
	
			for(Stop sl : points)
			{
				ErrorLogger.log("calculateNearPoints sl= " + sl.toString());
				
				double lx = sl.x/1E6;
				double ly = sl.y/1E6;
	
				// Reset on every pass, so it ends up true only when the loop leaves through the
				// size break below.
				tooManyPoints = false;
				if(sl.hasLocation())
				{
					// a stop outside the visible region in both directions ends the search
					if(((lx >= topLeft.getLongitude() && lx <= bottomRight.getLongitude()) || (ly <= topLeft.getLatitude() && ly >= bottomRight.getLatitude())))
					{
						// The inner test is strict on both axes. Example: for a view spanning
						// longitudes 21.0 to 21.1 and latitudes 52.2 to 52.3, a stop at 21.05,
						// 52.25 is kept; one at 21.05, 52.50 passes the outer test but is skipped;
						// one at 21.50, 52.50 ends the loop.
						if(lx > topLeft.getLongitude() && lx < bottomRight.getLongitude() && ly < topLeft.getLatitude() && ly > bottomRight.getLatitude())
						{
							nearStops.add(sl);
						}
					}
					else break;
				}
				else continue;
	
				// Checked after each located stop, so the loop stops at the 101st kept stop.
				if(nearStops.size() > 100)
				{
					tooManyPoints = true;
					break;
				}
			}
	
			redPin.setBounds(-10, -34, 11, 0);
			yellowPin.setBounds(-10, -34, 11, 0);
			greenPin.setBounds(-10, -34, 11, 0);
	
			// At 100 or more stops no pins or labels are drawn and message 6 shows the warning. At
			// exactly 100 the warning appears while tooManyPoints stays false.
			if(nearStops.size() < 100)
			{
				int index = 0;
				for(Stop s : nearStops)
				{
					// Below zoom 18, or for a stop without sub-stops, one pin marks the stop; from
					// zoom 18 up, each sub-stop gets its own pin.
					if(map.getCameraPosition().getZoom() < 18 || s.subStops == null || s.subStops.size() == 0)
					{
						MarkerOptions markerOptions = new MarkerOptions();
						
						markerOptions.position(new LatLng(UtilsCommon.microToDouble(s.y),
				                UtilsCommon.microToDouble(s.x)));
					    // Colour follows position in nearStops: the first three green, the next
					    // two yellow, the rest red, and all red in mode 6. Sub-stop pins share
					    // their stop's colour because index counts stops.
					    if(index < 3 && mapMode != 6)
				        {
					    	markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)greenPin).getBitmap()));
				        }
						else if(index < 5 && mapMode != 6)
				    	{
				    		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)yellowPin).getBitmap()));
				    	}
				    	else
				    	{
				    		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)redPin).getBitmap()));
				    	}
						map.addMarker(markerOptions);
				        
				        ErrorLogger.log("Added marker position: " + markerOptions.getPosition());
					}
					else if(s.subStops != null && s.subStops.size() > 0)
					{
						for(LineFinder ls : s.subStops)
						{							
							MarkerOptions markerOptions = new MarkerOptions();
							
							markerOptions.position(new LatLng(UtilsCommon.microToDouble(ls.y),
					                UtilsCommon.microToDouble(ls.x)));
						    if(index < 3 && mapMode != 6)
					        {
						    	markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)greenPin).getBitmap()));
					        }
							else if(index < 5 && mapMode != 6)
					    	{
					    		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)yellowPin).getBitmap()));
					    	}
					    	else
					    	{
					    		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)redPin).getBitmap()));
					    	}
							map.addMarker(markerOptions);
					        
					        ErrorLogger.log("Added marker position: " + markerOptions.getPosition());
						}		
					}
					
					index++;
				}
				
	 		    // Hides any earlier warning before the labels are drawn.
	 		    handler.sendEmptyMessage(7);
				
				// Labels use the same nearStops order as the pins, so that order also decides
				// which labels win an overlap.
				overlay.drawLabeledMarkers(nearStops, 5);
			}
			else
			{
				handler.sendEmptyMessage(6);
			}
		}
		catch(Exception exc)
		{
			// Failures are logged, and finally still releases the lock.
			ErrorLogger.logException(exc, "Error calculating near points");
		}
		finally 
		{
		    lock.unlock();
		}
	}
    
	/**
	 * Field initialisers run when the activity object is constructed, so
	 * MainActivity.getInstance() must return an instance by then; these medium pins serve
	 * calculateNearPoints.
	 */
	public Drawable redPin = MainActivity.getInstance().getResources().getDrawable(R.drawable.pin_red_m);
	public Drawable yellowPin = MainActivity.getInstance().getResources().getDrawable(R.drawable.pin_yellow_m);
	public Drawable greenPin = MainActivity.getInstance().getResources().getDrawable(R.drawable.pin_green_m);
	
    /**
     * Turns the location layer off while paused. map is null before onMapReady, and that
     * NullPointerException is logged like the security one.
     */
    @Override
    public void onPause()
    {
      super.onPause();
      
      if(hasLocationPermission) 
      {
    	  try
    	  {
			  map.setMyLocationEnabled(false);
    	  }
    	  catch(SecurityException ex)
    	  {
    		  DebugLog.log("e", "MyMapActivity2->", "onPause setMyLocation exception: " + ex.toString());
    	  }
    	  catch(NullPointerException ex)
    	  {
    		  DebugLog.log("e", "MyMapActivity2->", "onPause setMyLocation exception: " + ex.toString());
    	  }
      }
    }
    
    /**
     * Mirror of onPause: turns the location layer back on when permission is held.
     */
    @Override
    public void onResume() 
    {
            super.onResume();
            
	     	if(hasLocationPermission) 
	     	{
		      try
		      {
				  map.setMyLocationEnabled(true);
		      }
			  catch(SecurityException ex)
			  {
				  DebugLog.log("e", "MyMapActivity2->", "onResume setMyLocation exception: " + ex.toString());
			  }
			  catch(NullPointerException ex)
			  {
				  DebugLog.log("e", "MyMapActivity2->", "onResume setMyLocation exception: " + ex.toString());
			  }
	     	}
    } 
    
    /**
     * Widens the box with every located stop of the line.
     */
    public final void includeTrack(LineInfo si)
    {
    	for(int i = 0; i < si.stops.length; i++)
    	{
    		includePoint(si.stops[i]);
    	}
    }
    
    /**
     * Covers the stops from the start to the end index inclusive.
     */
    public final void includeSegment(TrackSegment st)
    {
        for(int i = st.getStartIndex(); i <= st.getEndIndex(); i++)
        {
        	includePoint(st.getLine().stops[i]);
        }
    }
    
	/**
	 * Stops without a position leave the box unchanged; the raw micro-unit x and y are compared as
	 * doubles.
	 */
	public final void includePoint(LineFinder sb)
    {
		if(sb.hasLocation())
		{
			double tx = sb.x;
	        double ty = sb.y;
	        
	        minX = tx < minX ? tx : minX;
	        minY = ty < minY ? ty : minY;
	        maxX = tx > maxX ? tx : maxX;
	        maxY = ty > maxY ? ty : maxY;
		}
    }
    
    /**
     * Only the three known route types add to the box; any other TrackBase leaves it as it was.
     */
    public final void includeRoute(TrackBase route)
    {
        if(route instanceof SingleChangeTrack)
        {
        	SingleChangeTrack r = (SingleChangeTrack)route;
        	TrackSegment st = r.firstLeg;
        	includeSegment(st);
        }
        if(route instanceof OneChangeTrack)
        {
        	OneChangeTrack r = (OneChangeTrack)route;
        	TrackSegment st1 = r.firstLeg;
            includeSegment(st1);
            TrackSegment st2 = r.secondLeg;
            includeSegment(st2);
        }
        if(route instanceof TrackItemTwoChanges)
        {
        	TrackItemTwoChanges r = (TrackItemTwoChanges)route;
        	TrackSegment st = r.firstLeg;
            includeSegment(st);
            
            TrackSegment st2 = r.secondLeg;
            includeSegment(st2);
            
            TrackSegment st3 = r.thirdLeg;
            includeSegment(st3);
        }
    }
    
    /**
     * Includes the stop and each of its sub-stops; subStops must not be null here.
     */
    public final void includeStop(Stop stop)
    {
    	includePoint(stop);
    	
    	for(int i = 0; i < stop.subStops.size(); i++)
    	{
    		includePoint(stop.subStops.get(i));
    	}
    }
    
    /**
     * Walks the first stopCount entries of the model's stops array, casting each to Stop.
     */
    public final void includeAllStops()
	{    	
        for(int i = 0; i < JaltevikApp.getTr2Model().stopCount; i++)
		{
        	Stop s = (Stop) JaltevikApp.getTr2Model().stops[i];
        	
        	includeStop(s);
		}
	}
	
	/**
	 * Clears the map and moves to the middle of the box at zoom 16. It picks a pin size from the
	 * zoom the camera had before that move, then redraws the selections and the mode-specific
	 * extras.
	 */
	public final void updateCamera()
	{
		map.clear();
        
        // Example: minY 52,000,000 and maxY 52,200,000 give 52,100,000, which microToDouble then
        // converts.
        double calculatedLat = (maxY + minY) / 2;
        calculatedLat = UtilsCommon.microToDouble(calculatedLat);
        
        double calculatedLon = (maxX + minX) / 2;
        calculatedLon = UtilsCommon.microToDouble(calculatedLon);  
        
        ErrorLogger.log("calculatedLat: " + calculatedLat + " calculatedLon: " + calculatedLon);
        
        GeoPoint mapPoint = new GeoPoint(calculatedLat, calculatedLon);
        
        // Zoom above 17 gives state 0, up to 17 gives 1, and up to 15 gives 2; at zoom 14 both
        // tests pass and the later one sets 2. overlay.sizeIndex changes only for states 1 and 2.
        zoomState = 0;
        if(map.getCameraPosition().getZoom() <= 17)
        {
        	zoomState = 1;
        	overlay.sizeIndex = 1;
		}
        if(map.getCameraPosition().getZoom() <= 15)
        {
        	zoomState = 2;
        	overlay.sizeIndex = 2;
		}
                
        LatLng pos = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        
        // Zoom 16 is used whatever the size of the box; routes and lines are fitted afterwards by
        // their bounds animations.
        CameraUpdateWrapper cu = CameraUpdateFactory.newLatLngZoom(pos, 16);
        map.moveCamera(cu);
        ErrorLogger.log("initialize move camera: " + pos.toString());
        // Recorded after the move, so the camera event this move causes does not trigger a label
        // refresh at the same zoom.
        lastZoom = map.getCameraPosition().getZoom();
        
        // For each route type the labels are drawn first, then the legs and their coloured pins.
        if(null != currentRoute && currentRoute instanceof SingleChangeTrack)
        {
        	overlay.drawRouteMarkers(currentRoute, 5);
        	overlay.drawSingleRoute((SingleChangeTrack)currentRoute);
        }
        
        if(null != currentRoute && currentRoute instanceof OneChangeTrack)
        {
        	overlay.drawRouteMarkers(currentRoute, 5);
        	overlay.drawDoubleRoute((OneChangeTrack)currentRoute);
        }
        
        if(null != currentRoute && currentRoute instanceof TrackItemTwoChanges)
        {
        	overlay.drawRouteMarkers(currentRoute, 5);
        	overlay.drawTripleRoute((TrackItemTwoChanges)currentRoute);
        }
        
        // Labels for the line, then the line itself, which replaces boundsBuilder with its points.
        if(null != selectedTrack)
        {
        	overlay.drawTrackPoints(selectedTrack, 5);
            overlay.drawTrack(selectedTrack);
        }

    	// Runs after the route and line drawing, so its null boundsBuilder wins when a stop is
    	// selected.
    	if(null != selectedStop)
    	{
        	overlay.drawStopMarkers(zoomState);
    	} 
    	
    	// map.clear above removed the previous search results and the chosen position, so mode 5
    	// redraws them under lock.
    	if(5 == mapMode)
		{
    		lock.lock();
    		try
    		{
    			overlay.drawLabeledMarkers(nearStops, 5);
    			overlay.drawSelectedPosition();
				horizontalLine.setVisibility(View.VISIBLE);
				verticalLine.setVisibility(View.VISIBLE);
    		}
    		finally
    		{
       		    lock.unlock();
    		}
		}
    	
    	// Mode 4 only shows the lines here; stops appear once a camera move starts a search.
    	if(4 == mapMode)
	    {
	    	horizontalLine.setVisibility(View.VISIBLE);
		    verticalLine.setVisibility(View.VISIBLE);
	    }
	}
	
    /**
     * Reads the static selections first, then the extras, then the mode-specific settings, and
     * ends with updateCamera; onMapReady and onNewIntent both call it.
     */
    public final void applyArguments(Bundle extras)
    {
    	okButton.setVisibility(View.GONE);
    	
    	// Each include step widens the same box, so a route and a stop together are both covered.
    	if(currentRoute != null)
        {
        	includeRoute(currentRoute);
        }
        
        if(selectedTrack != null)
        {
        	includeTrack(selectedTrack);
        	
        	// Track mode stays only when there are no extras, because the mapmode read below
        	// replaces it.
        	mapMode = 3;
	        if(extras != null && extras.getString("title") != null)
            {
	        	mapTitleToolbar.setTitle(extras.getString("title"));
            }
        }
        
        if(selectedStop != null)
        {
        	includeStop(selectedStop);
        }
        
        if(extras != null)
        {
	        // Replaces any mode set above; extras without the key give -1.
	        mapMode = extras.getInt("mapmode", -1);
        }
        
        if(extras != null && extras.containsKey("address"))
        {
        	address = extras.getString("address");
        }
        
        // Mode 0 needs non-null extras and a non-null selectedStop.
        if(mapMode == 0)
        {
        	mapTitleToolbar.setTitle(getString(R.string.menu_context_label_stop) + extras.getString("title"));
        	JaltevikApp.getTr2Model().prepareStops();
        	
        	includeAllStops();            
			
        	// Collapsing the box onto the selected stop makes updateCamera centre on it.
        	minX = maxX = selectedStop.x;
        	minY = maxY = selectedStop.y;
        }
        
		// Modes 4, 5 and 6 read extras directly, so they need non-null extras; the title set first
		// is replaced in modes 5 and 4.
		if(4 == mapMode || 5 == mapMode || 6 == mapMode)
        {
            JaltevikApp.getTr2Model().prepareStops();
            
            mapTitleToolbar.setTitle(R.string.label_nearest_stops);
            
            if(5 == mapMode)
            {
            	mapTitleToolbar.setTitle(extras.getString("title"));
            	
            	if(extras.containsKey("toast"))
            	{
            		Toast.makeText(this, extras.getString("toast"), Toast.LENGTH_LONG).show(); 
            	}
            }
            
            if(4 == mapMode)
            {
            	mapTitleToolbar.setTitle(R.string.title_mymap_point_coordinates);
            	Toast.makeText(this, getString(R.string.toast_mymap_point_coordinates), Toast.LENGTH_LONG).show();
            }
            
            if(6 != mapMode)
            {
            	okButton.setVisibility(View.VISIBLE);
            }
        	
            // Bundle.getInt returns 0 for a missing key, so only an explicit Integer.MIN_VALUE for
            // x or for y selects the preference fallback.
            int x = extras.getInt("x");
    		int y = extras.getInt("y");

    		if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE)
            {
                minX = maxX = x;
                minY = maxY = y;
            }
    		else
    		{
    			// fall back to the position stored in the preferences
    			MainActivity app = MainActivity.getInstance();
    			// Without a MainActivity instance the box keeps its previous values; the
    			// preference reads default to 0.
    			if(app != null)
    			{
        			minX = app.prefs.getInt("wspx", 0);
                    maxX = app.prefs.getInt("wspx", 0);
                    minY = app.prefs.getInt("wspy", 0);
                    maxY = app.prefs.getInt("wspy", 0);
    			}
    		}
        }
		
		// A route title replaces any title set above.
		if(currentRoute != null)
		{
        	mapTitleToolbar.setTitle(currentRoute.getTitle());
        }
                
		updateCamera();
    }
    
    /**
     * Copies every stop of the line into an array for drawPoints, passing the paints, bitmap and
     * offsets through unchanged.
     */
    public final void drawTrack(LineInfo t, Paint paintAllPoints,
            Paint paintCurrentPoint, Paint paintEtaPoint, Bitmap bitmap,
            int offsetX, int offsetY)
    {
    	int size = t.stops.length;
    	LineFinder[] points = new LineFinder[size];
    	
    	for(int i = 0; i < size; i++)
        {
    		points[i] = t.stops[i];
        }
    	
    	drawPoints(points, paintAllPoints, paintCurrentPoint, paintEtaPoint, bitmap, offsetX, offsetY);
    }
    
    /**
     * Copies the stops from start to end inclusive. Example: start 3 and end 7 give size 5,
     * holding stops 3 through 7.
     */
    public final void drawRoute(TrackSegment st, Paint paintAllPoints,
            Paint paintCurrentPoint, Paint paintEtaPoint, Bitmap bitmap,
            int offsetX, int offsetY)
    {
    	int size = st.getEndIndex()-st.getStartIndex()+1;
    	LineFinder[] points = new LineFinder[size];
    	
    	for(int i = 0; i < size; i++)
        {
    		points[i] = st.getLine().stops[st.getStartIndex()+i];
        }
    	
    	drawPoints(points, paintAllPoints, paintCurrentPoint, paintEtaPoint, bitmap, offsetX, offsetY);
    }
    
    /*
     * Draws the located points as markers joined by a polyline and collects them into the camera bounds.
     */
    public final void drawPoints(LineFinder[] points,
    		Paint paintAllPoints, 
			Paint paintCurrentPoint,
			Paint paintEtaPoint,
			Bitmap bitmap, 
			int offsetX, int offsetY) 
    {
    	// A new builder on every call, so after several legs it holds only the last leg's points
    	// unless the caller builds its own.
    	boundsBuilder = new LatLngBounds.Builder();
    	
    	ArrayList<LatLng> path = new ArrayList<LatLng>();
    	
        for(int i = 0; i < points.length; i++)
        {
        	LineFinder point = points[i];
        	
        	// Unlocated stops are left out of both the path and the bounds, so the polyline joins
        	// the neighbouring located stops directly.
        	if(!point.hasLocation()) continue;
        	
            GeoPoint geop = new GeoPoint(point.y/1e6, point.x/1e6);
            LatLng p = new LatLng(geop.getLatitude(), geop.getLongitude());
            
            path.add(p);	
            boundsBuilder.include(p);
            
            MarkerOptions mop = new MarkerOptions();
            mop.position(p);
            // Every point gets the same bitmap, chosen by the caller from sizeIndex.
            mop.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            map.addMarker(mop);
        }
        
        PolylineOptions polylineOptions = new PolylineOptions();
        
        polylineOptions.addAll(path);
        // Width 6 is not scaled by density, unlike the paints' stroke widths.
        polylineOptions.width(6);
        // Only the colour of the first paint reaches the polyline.
        polylineOptions.color(paintAllPoints.getColor());
        
	    map.addPolyline(polylineOptions); 
    }
    
	/**
	 * Only okButton is handled: the camera target becomes the chosen point and is sent, with
	 * address, to the nearest-stops screen.
	 */
	@Override
	public void onClick(View v)
	{
		if(v.equals(okButton))
		{				
			LatLng latLng = map.getCameraPosition().getTarget();
			
			Location chosenLocation = new Location("");
			chosenLocation.setLatitude(latLng.getLatitude());
			chosenLocation.setLongitude(latLng.getLongitude());
			
			NearestStopsFinder.openNearestStops(JaltevikApp.getInstance(), MyMapActivity2.this, chosenLocation, null, address);
		}
	}
	
	/**
	 * Static helper shown from MainActivity. It reports how many of the model's stops have a
	 * position and, when OK is pressed, starts the given intent for a result.
	 */
	public static void showCoverageWarningDialog(MainActivity activity, Intent intent, int requestCode)
	{
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coveragewarn, null);
		CheckedTextView dontShowAgainCheck = view.findViewById(R.id.coveragewarn_checkedtxt);
		// A CheckedTextView does not toggle itself on click, so the listener flips it; startupFlag
		// is then set to false when the box is ticked and true when it is cleared.
		dontShowAgainCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clicked)
			{
				dontShowAgainCheck.setChecked(!dontShowAgainCheck.isChecked());
				MainActivity.getInstance().startupFlag = !dontShowAgainCheck.isChecked();
			}
		});
		
		// count the stops that have a known position
		int locatedStops = 0;
		// Example: 800 located stops out of 1000 fill the message with 800 and 1000.
		for(int i = 0; i < JaltevikApp.getTr2Model().stopCount; i++)
		{
			if(JaltevikApp.getTr2Model().stops[i].hasLocation())
			{
				locatedStops++;
			}
		}
		
		((TextView) view.findViewById(R.id.coveragewarn_txt)).setText(String.format(
			activity.getString(R.string.dialog_mymap_warning_less_gps_stops_message),
			locatedStops, JaltevikApp.getTr2Model().stopCount));
		
		// Only the neutral OK button starts the activity; dismissing the dialog any other way does
		// not.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_mymap_warning_less_gps_stops_title)
			.setView(view)
			.setNeutralButton(R.string.label_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MainActivity.getInstance().startActivityForResult(intent, requestCode);
				}
			}).show();
	}
	
	/**
	 * density is read before the overlay can be built; the getMapAsync call below schedules
	 * onMapReady, which does the rest of the setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		ErrorLogger.log("onCreate");
		
		density = getResources().getDisplayMetrics().density;
		
		setContentView(R.layout.mymap);
				
		ThemeHelper.applyTheme(this);
		
		mapTitleToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mapTitleToolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		((MapFragment) getSupportFragmentManager().findFragmentById(R.id.mymap_map)).getMapAsync(this);
		
	    // Request code 9 must match the case in onRequestPermissionsResult.
	    if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
	    {
	    	hasLocationPermission = false;
	    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9);
	    }
	    else
	    {
	    	// The flag also decides whether K, onPause and onResume make the setMyLocationEnabled call.
	    	hasLocationPermission = true;
	    	try
	    	{
				map.setMyLocationEnabled(true);
	    	}
	        catch(SecurityException exc)
	        {
	      	  DebugLog.log("e", "MyMapActivity2->", "onCreate setMyLocation SecurityException: " + exc.toString());
	        }
	    	catch(Exception exc)
	        {
	      	  DebugLog.log("e", "MyMapActivity2->", "onCreate setMyLocation Exception: " + exc.toString());
	        }
	    }
	    
	}

	/**
	 * The map-type items are checked to match the current type; map is null before onMapReady, and
	 * the empty catch then leaves them as inflated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		if (StoreFlavor.INSTANCE.isMapMenuEnabled())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_map, menu);
			try
			{
				MenuItem normalItem = menu.findItem(R.id.action_map_standard);
				normalItem.setChecked(map.getMapType() == Map.mapTypeNormal);
				MenuItem satelliteItem = menu.findItem(R.id.action_map_satellite);
				satelliteItem.setChecked(map.getMapType() == Map.mapTypeSatellite);
			}
			catch(Exception e)
			{
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
	  super.onDestroy();
	  
      // Clearing the static selections keeps a later instance from drawing them again. A screen
      // rebuilt for a new configuration, such as a turned phone, draws them again, so they stay.
      if (isChangingConfigurations()) {
          return;
      }
      currentRoute = null;
      isRouteLoaded = false;
      selectedTrack = null;
      selectedStop = null;
      overlay = null;
      map = null;
      markers = null;
	}
	
	/**
	 * Applies the new extras to this instance, widening the existing box rather than starting a
	 * new one, and redraws through updateCamera.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		applyArguments(intent.getExtras());
	}
	
	/**
	 * Home applies the theme and finishes, then still reaches super. The map-type items return
	 * true after invalidateOptionsMenu, which reruns onCreateOptionsMenu to move the check mark.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case android.R.id.home:
				ThemeHelper.applyTheme(this);
				finish();
				break;
			case R.id.action_map_satellite:
				map.setMapType(Map.mapTypeSatellite);
				invalidateOptionsMenu();
				return	true;
			case R.id.action_map_standard:
				map.setMapType(Map.mapTypeNormal);
				invalidateOptionsMenu();
				return	true;
		}
		
		return super.onOptionsItemSelected(item);
	}


	public Toolbar mapTitleToolbar;

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults)
	{
		DebugLog.log("MyMapActivity2->", "onRequestPermissionsResult");

		switch(reqCode)
		{
			case 9: // fine location request from onCreate
				// An empty result array, as when the request is interrupted, counts as a refusal.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					hasLocationPermission = true;
			    	try
					{
						map.setMyLocationEnabled(true);
					}
					catch(SecurityException exc)
					{
		                DebugLog.log("e", "MyMapActivity2->", "onRequestPermissionsResult setMyLocation SecurityException: " + exc.toString());
					}
					catch(Exception exc)
					{
		                DebugLog.log("e", "MyMapActivity2->", "onRequestPermissionsResult setMyLocation Exception: " + exc.toString());
					}
				}
				else 
				{
 					// Any refusal shows the toast and leaves the location layer off.
 					Toast.makeText(this, R.string.rtp_fine_location_toast, Toast.LENGTH_LONG).show();	
					hasLocationPermission = false;
				} 
				break;
		}
	}
	
}
