/*
 * Shows a map in one of seven modes chosen by the "mapmode" extra: the points of one stop, one
 * route, two routes, or a view for picking a point and its nearest stops. onCreate builds the
 * views and the RouteDrawer, then applyIntentMode turns the static routeA/routeB or the x/y extras
 * into a bounding box in integer micro-degrees. When the map arrives, onMapReady installs a camera
 * listener and initializeCamera centres on that box and draws the markers for the mode. Camera
 * moves are debounced through messageHandler: route modes redraw stop labels when the zoom
 * changes, and point modes rebuild the stop markers around the camera target in
 * refreshStopMarkers. The OK button offers the five nearest stops and returns the ticked ids with
 * the target coordinates through setResult. boundsBuilder is replaced by several drawing methods,
 * so what the camera finally frames depends on which one ran last, and lock keeps
 * refreshStopMarkers apart from the point drawing in initializeCamera.
 */
package com.jaltevik.activities;

import android.Manifest;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.ResourcesCompat;

import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.CameraUpdateWrapper;
import com.jaltevik.DebugLog;
import com.jaltevik.ErrorLogger;
import com.jaltevik.GeoPoint;
import com.jaltevik.StoreFlavor;
import com.jaltevik.BusStop;
import com.jaltevik.ThemeHelper;
import com.jaltevik.MapPointValidator;
import com.jaltevik.trcommon.UtilsCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
 * Acts as its own OK-button listener and as the async map callback; map stays null until
 * onMapReady, so code that runs before it either checks for null or catches the exception.
 */
public class MyMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {

    private static final int MAP_MODE_FIRST_STOP = 0;
    private static final int MAP_MODE_ROUTE_A = 1;
    private static final int MAP_MODE_ROUTE_AB = 2;
    private static final int MAP_MODE_ROUTE_B = 3;
    private static final int MAP_MODE_SELECT_POINT = 4;
    private static final int MAP_MODE_NEAREST_STOPS_SELECTED = 5;
    private static final int MAP_MODE_NEAREST_STOPS_LIST = 6;
    /**
     * Worked example: with exactly 100 stops in view, refreshStopMarkers finds that 100 is not
     * below this limit and shows the warning instead of markers; with 99 it draws them. Collecting
     * stops ends as soon as the list passes 100.
     */
    private static final int STOPS_THRESHOLD = 100;//Max stop in veiwport is 100.
    /**
     * Message codes for messageHandler; they share nothing with the map-mode constants, even where
     * the numbers match.
     */
    private static final int MSG_TOO_MANY_WARNING = 6;
    private static final int MSG_TOO_MANY_DONE = 7;

    /**
     * Must be set before the activity starts in a route or nearest-stops mode, because
     * applyIntentMode copies them into route and secondRoute and reads their stop lists during
     * onCreate.
     */
    public static MapPointValidator routeA;
    public static MapPointValidator routeB;

    /**
     * Assigned only in onMapReady; every getMap() call made earlier returns null.
     */
    public Map map;

    private Map getMap() {
        return map;
    }

    /**
     * Label markers from the latest drawStopLabels call; zoomTask removes these before drawing
     * labels again, while route lines and pins stay on the map.
     */
    public List<Marker> markers;

    private List<Marker> getMarkers() {
        return markers;
    }

    public RouteDrawer routeDrawer;
    /**
     * Copied from routeA and routeB by updateBoundsFromRoute and updateBoundsFromRoutes, so they
     * share the same MapPointValidator objects and stop lists.
     */
    public MapPointValidator route, secondRoute;
    public TextView okButton;
    public Drawable redPin, yellowPin, greenPin;
    public Toolbar toolbar;
    /**
     * Set by refreshStopMarkers while it scans; drawStopLabels returns early while it is true.
     */
    public boolean tooManyStops = false;
    /**
     * Held by refreshStopMarkers for its whole clear-and-redraw and by initializeCamera around the
     * point marker, so the two never draw at the same time.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public TextView tooMuchWarning = null;
    /**
     * Pixel padding passed to CameraUpdateFactory.newLatLngBounds when the camera is fitted to
     * boundsBuilder.
     */
    public int padding = 50;
    /**
     * Read in onCreate before RouteDrawer is built, because its paint widths, text size and
     * pinSizes multiply by it.
     */
    public float density = 1;
    public int mapMode = -1;
    /**
     * Bounding box in micro-degrees (degrees times 1E6). Starting at opposite extremes lets the
     * first included point set both min and max; if no point is ever included, initializeCamera
     * averages Double.MAX_VALUE and -Double.MAX_VALUE to 0 and centres on latitude 0, longitude 0.
     */
    public double minLongitude = Double.MAX_VALUE;
    public double maxLongitude = -Double.MAX_VALUE;
    public double minLatitude = Double.MAX_VALUE;
    public double maxLatitude = -Double.MAX_VALUE;
    /**
     * Integer.MIN_VALUE marks an unset position, the same marker applyIntentMode uses for the x
     * and y extras.
     */
    public static int savedX = Integer.MIN_VALUE;
    public static int savedY = Integer.MIN_VALUE;

    /**
     * Replaced by drawPointMarker, drawFirstStopMarkers, drawRouteFor and both route-marker
     * methods; onMapReady fits the camera to whichever builder the last of them left.
     */
    public LatLngBounds.Builder boundsBuilder;
    /**
     * Rebuilt by refreshStopMarkers on each run with the stops that fall inside the view, nearest
     * first.
     */
    public volatile ArrayList<BusStop> visibleStops = null;
    public View horizontalLine;
    public View verticalLine;
    public boolean hasLocationPermission = false;

    public Runnable refreshTask;
    /**
     * Created during construction on the main thread, so it posts to the main looper; it carries
     * both the too-many-stops messages and the delayed zoomTask and refreshTask runnables.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows the warning text when refreshStopMarkers found too many stops to draw.
            if (MSG_TOO_MANY_WARNING == msg.what) {
                tooMuchWarning.setVisibility(View.VISIBLE);
            }
            if (MSG_TOO_MANY_DONE == msg.what) {
                // Hides the warning after a refresh that drew markers.
                tooMuchWarning.setVisibility(View.INVISIBLE);
            }
        }
    };
    public Runnable zoomTask;
    /**
     * Zoom seen by the camera listener on its previous call; a change in it is what schedules
     * zoomTask in route modes.
     */
    public float lastZoom;

    /**
     * Returns both saved coordinates to the unset marker.
     */
    public static void resetSavedPosition() {
        savedX = Integer.MIN_VALUE;
        savedY = Integer.MIN_VALUE;
    }

    /**
     * CheckedTextView does not toggle itself on click, so the checkbox is flipped by hand;
     * startupFlag stores the inverse. The message's two placeholders get the located stops then
     * all stops. On OK the intent is started from MainActivity's current instance, so the result
     * for requestCode goes there.
     */
    public static void showCoverageWarningDialog(MainActivity activity, Intent intent, int requestCode) {
        // Inflated without a parent, since setView places the layout inside the dialog.
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.coveragewarn, null);
        CheckedTextView dontShowAgain = view.findViewById(R.id.coveragewarn_checkedtxt);
        dontShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontShowAgain.setChecked(!dontShowAgain.isChecked());
                MainActivity.getInstance().startupFlag = !dontShowAgain.isChecked();
            }
        });
        ((TextView) view.findViewById(R.id.coveragewarn_txt))
                .setText(String.format(activity.getString(R.string.dialog_mymap_warning_less_gps_stops_message),
                        BusStop.locatedStopCounter, BusStop.stopCounter));
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_mymap_warning_less_gps_stops_title).setView(view)
                .setNeutralButton(R.string.label_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.getInstance().startActivityForResult(intent, requestCode);
                    }
                }).show();
    }

    /**
     * Returns every stop in the store sorted by distance from loc, not only near ones; callers
     * take a prefix. The list is a copy, so sorting leaves the store's order alone, but distance
     * is written on the shared Stop objects and overwritten on each call. Stops without a point
     * get Integer.MAX_VALUE and sort last. An empty store gives an empty list.
     */
    public ArrayList<BusStop> findNearbyStops(Location loc) {
        ArrayList<BusStop> allStops = new ArrayList<BusStop>(JaltevikApp.getTransitDataModel().stops);
        // Location.distanceBetween writes the distance in metres to element 0; the array is sized
        // 3 for the initial and final bearings it can also fill.
        float distance[] = new float[3];
        for (BusStop eachStop : allStops) {
            eachStop.distance = Integer.MAX_VALUE;

            if (eachStop.point != null) {
                Location.distanceBetween(loc.getLatitude(),
                        loc.getLongitude(),
                        eachStop.point.getLatitude(),
                        eachStop.point.getLongitude(),
                        distance);
                // Rounded to whole metres: 1234.6 m becomes 1235.
                eachStop.distance = Math.round(distance[0]);
            }
        }
        // Sorts nearest first with compareByDistance; it runs on the copy made above, not on the
        // store's list.
        Collections.sort(allStops, (a, b) -> compareByDistance(a, b));
        return allStops;
    }

    /**
     * Holds the paints and pin bitmaps for route drawing and places markers and labels on the map.
     * Each pin array has three sizes, picked by sizeIndex. Field initialisers call the activity's
     * getResources() and read density, so it can only be built once onCreate has set density.
     */
    public class RouteDrawer {
        /**
         * 0, 1 and 2 pick the b, m and s drawables; initializeCamera sets 1 at zoom 17 or below
         * and 2 at 15 or below, and nothing shown here sets 0 again.
         */
        public int sizeIndex = 0;
        public Paint routePaint = new Paint();
        public Paint dashedRoutePaint = null;
        public Paint dashedHighlightPaint = null;
        public Paint altRoutePaint = new Paint();
        public Paint altDashedPaint = null;
        public Paint altDashedHighlightPaint = null;
        public Paint textPaint = null;
        public Paint labelBackgroundPaint = null;

        public Bitmap[] redPins = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_b),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_m),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_red_s)
        };

        public Bitmap[] yellowPins = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_b),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_m),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_yellow_s)
        };
        public Bitmap[] greenPins = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_b),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_m),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_green_s)
        };
        public Bitmap[] bluePins = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_b),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_m),
                BitmapFactory.decodeResource(getResources(), R.drawable.pin_blue_s)
        };

        /**
         * Entries 0 and 1 decode the same resource, so the two largest sizes draw the same mark.
         */
        public Bitmap[] markPins = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.markm),
                BitmapFactory.decodeResource(getResources(), R.drawable.markm),
                BitmapFactory.decodeResource(getResources(), R.drawable.marks)
        };

        /**
         * Width and height per sizeIndex in pixels; with density 2 sizes 0 and 1 are 14 by 14 and
         * size 2 is 10 by 10.
         */
        public int[][] pinSizes = new int[][]{
                new int[]{(int) (7 * density), (int) (7 * density)},
                new int[]{(int) (7 * density), (int) (7 * density)},
                new int[]{(int) (5 * density), (int) (5 * density)}
        };

        /**
         * Copies made with new Paint(...) take every setting of their source, so changing the
         * copy's colour or path effect leaves the source alone.
         */
        public RouteDrawer() {
            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(16 * density);
            textPaint.setAntiAlias(true);

            labelBackgroundPaint = new Paint();
            labelBackgroundPaint.setStyle(Paint.Style.FILL);
            labelBackgroundPaint.setColor(Color.WHITE);
            labelBackgroundPaint.setAlpha(100);

            // FILL_AND_STROKE with round joins and caps at 4 dp; on a density-2 screen the stroke
            // is 8 px.
            routePaint.setDither(true);
            routePaint.setColor(Color.RED);
            routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            routePaint.setStrokeJoin(Paint.Join.ROUND);
            routePaint.setStrokeCap(Paint.Cap.ROUND);
            routePaint.setStrokeWidth(4 * density);

            dashedRoutePaint = new Paint(routePaint);
            // Dashes of 6 px on and 6 px off, starting 1 px into the pattern.
            dashedRoutePaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 1));
            dashedHighlightPaint = new Paint(dashedRoutePaint);
            // Same dash pattern with the red at alpha 100 out of 255.
            dashedHighlightPaint.setColor(Color.argb(100, 255, 0, 0));

            altRoutePaint.setDither(true);
            altRoutePaint.setColor(Color.BLUE);
            altRoutePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            altRoutePaint.setStrokeJoin(Paint.Join.ROUND);
            altRoutePaint.setStrokeCap(Paint.Cap.ROUND);
            altRoutePaint.setStrokeWidth(4 * density);

            // Blue counterparts of the red paints, used for the second route.
            altDashedPaint = new Paint(altRoutePaint);
            altDashedPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 1));
            altDashedHighlightPaint = new Paint(altDashedPaint);
            altDashedHighlightPaint.setColor(Color.argb(100, 0, 0, 255));
        }

        public final void drawPointMarker() {
            // Does nothing when the validator has no point; otherwise boundsBuilder is replaced by
            // one holding only this point, so onMapReady frames just the blue pin.
            if (route.point != null) {
                boundsBuilder = new LatLngBounds.Builder();
                LatLng p = new LatLng(route.point.getLatitude(), route.point.getLongitude());
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(bluePins[sizeIndex]));
                boundsBuilder.include(p);
                getMap().addMarker(marker);

            }
        }

        /**
         * Places one label per stop, in list order, and drops any label whose screen rectangle
         * overlaps one already placed, so earlier stops win. Worked example with padding 5: a name
         * 60 px wide at text size 32 gives a 80 by 42 px rectangle starting at the stop's screen
         * point. Synchronized on this RouteDrawer.
         */
        public final synchronized void drawStopLabels(List<BusStop> stops, int padding) {
            if (stops == null) {
                return;
            }
            // Reached only from an earlier too-many-stops scan; the previous markers list is kept
            // untouched.
            if (tooManyStops) {    //Dont draw labels when too many stops
                return;
            }
            List<Rect> takenSpaces = new ArrayList<>();
            // Screen positions come from the current camera, so labels must be placed again after
            // a zoom, which is what zoomTask does.
            Projection projection = getMap().getProjection();
            // Replaced before drawing, so only labels from this call are tracked for removal.
            markers = new ArrayList<>();
            for (BusStop stop : stops) {
                if (stop.point == null) {
                    continue;
                }
                GeoPoint point = stop.point;
                LatLng ll = new LatLng(point.getLatitude(), point.getLongitude());
                // Room for the text plus two padding widths on each side; the text starts at
                // padding * 2 below.
                int textWidth = (int) (textPaint.measureText(stop.name)) + padding * 4;
                int textHeight = (int) (textPaint.getTextSize() + padding * 2);
                Point point2 = projection.toScreenLocation(ll);
                Rect r = new Rect(point2.x, point2.y, point2.x + textWidth, point2.y + textHeight);

                //Do not draw labels that intersect with others
                boolean ok = true;
                for (int testPlace = 0; testPlace < takenSpaces.size(); ++testPlace) {
                    if (Rect.intersects(takenSpaces.get(testPlace), r)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                //Finally, draw bitmap
                Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawPaint(labelBackgroundPaint);
                // The baseline sits at the text size, so the glyphs fit above it inside the
                // bitmap.
                canvas.drawText(stop.name, padding * 2, textPaint.getTextSize(), textPaint);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                // Anchors the label's left edge, vertically centred, on the stop.
                markerOptions.anchor(0, 0.5f);
                markers.add(getMap().addMarker(markerOptions));
                takenSpaces.add(r);
            }


        }

        /**
         * Route A's stops come first, so they win overlaps; a stop that appears in both routes
         * gets the same rectangle twice, and the second copy is dropped.
         */
        public final synchronized void drawCombinedStopLabels(List<BusStop> routeA, List<BusStop> routeB, int padding) {
            List<BusStop> stops = new ArrayList<BusStop>();
            stops.addAll(routeA);
            stops.addAll(routeB);
            drawStopLabels(stops, padding);

        }

        /**
         * Marks the points of the stop at index 0, which in first-stop mode is the stop with the
         * highest latitude after sortRouteByLatitude ran in applyIntentMode. The route must hold
         * at least one stop.
         */
        public final void drawFirstStopMarkers() {
            BusStop tempStop = route.stops.get(0);
            boundsBuilder = new LatLngBounds.Builder();
            // With two or more points, index 0 is skipped: points of size 3 give pins for entries
            // 1 and 2 only.
            if (tempStop.points != null && tempStop.points.size() > 1) {
                for (int id = 1; id < tempStop.points.size(); ++id) {
                    GeoPoint point = tempStop.points.get(id);
                    if (point == null) {
                        continue;
                    }
                    LatLng p = new LatLng(point.getLatitude(), point.getLongitude());
                    MarkerOptions marker = new MarkerOptions();
                    marker.position(p);
                    marker.icon(BitmapDescriptorFactory.fromBitmap(redPins[sizeIndex]));
                    getMap().addMarker(marker);
                    boundsBuilder.include(p);
                }
            } //There is only one point
            else if (tempStop.points != null && !tempStop.points.isEmpty()) {
                GeoPoint point = tempStop.points.get(0);
                if (point == null) {
                    return;
                }
                LatLng p = new LatLng(point.getLatitude(), point.getLongitude());
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(redPins[sizeIndex]));
                boundsBuilder.include(p);
                getMap().addMarker(marker);
            }

        }

        /**
         * Draws both route lines, then pins the start of each route in green or yellow and the end
         * of the second route in red, each only when the shown range reaches that end and the stop
         * has a point. No pin marks the end of the first route here.
         */
        public final void drawBothRouteMarkers() {
            drawRouteFor(route, routePaint, dashedRoutePaint, dashedHighlightPaint, markPins[sizeIndex], pinSizes[sizeIndex][0], pinSizes[sizeIndex][1]);

            drawRouteFor(secondRoute, altRoutePaint, altDashedPaint, altDashedHighlightPaint, markPins[sizeIndex], pinSizes[sizeIndex][0], pinSizes[sizeIndex][1]);

            // A fresh builder, so the camera framing below covers only the pins, not the route
            // lines.
            boundsBuilder = new LatLngBounds.Builder();
            if (route.startIndex == 0 && route.stops.get(0).point != null) {
                LatLng p = new LatLng(route.stops.get(0).point.getLatitude(), route.stops.get(0).point.getLongitude());
                boundsBuilder.include(p);
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(greenPins[sizeIndex]));
                getMap().addMarker(marker);
            }
            if (secondRoute.startIndex == 0 && secondRoute.stops.get(0).point != null) {
                LatLng p = new LatLng(secondRoute.stops.get(0).point.getLatitude(), secondRoute.stops.get(0).point.getLongitude());
                boundsBuilder.include(p);
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(yellowPins[sizeIndex]));
                getMap().addMarker(marker);
            }
            if (secondRoute.endIndex == secondRoute.stops.size() - 1 && secondRoute.stops.get(secondRoute.endIndex).point != null) {
                LatLng p = new LatLng(secondRoute.stops.get(secondRoute.endIndex).point.getLatitude(), secondRoute.stops.get(secondRoute.endIndex).point.getLongitude());
                boundsBuilder.include(p);
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(redPins[sizeIndex]));
                getMap().addMarker(marker);
            }

            // Any failure to build the bounds or to move the camera is swallowed, leaving the
            // camera as it was.
            try {
                CameraUpdateWrapper cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                getMap().animateCamera(cameraUpdate);
            } catch (Exception ex) {
            }
        }

        /**
         * Green pin at the first stop and red pin at the last, each only when the shown range
         * starts or ends there; the camera is fitted to these pins later by onMapReady.
         */
        public final void drawRouteMarkers() {
            drawRouteFor(route, routePaint, dashedRoutePaint, dashedHighlightPaint, markPins[sizeIndex], pinSizes[sizeIndex][0], pinSizes[sizeIndex][1]);

            boundsBuilder = new LatLngBounds.Builder();
            if (route.startIndex == 0 && route.stops.get(0).point != null) {
                LatLng p = new LatLng(route.stops.get(0).point.getLatitude(), route.stops.get(0).point.getLongitude());
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(greenPins[sizeIndex]));
                boundsBuilder.include(p);
                getMap().addMarker(marker);
            }
            if (route.endIndex == route.stops.size() - 1 && route.stops.get(route.endIndex).point != null) {
                LatLng p = new LatLng(route.stops.get(route.endIndex).point.getLatitude(), route.stops.get(route.endIndex).point.getLongitude());
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(redPins[sizeIndex]));
                boundsBuilder.include(p);
                getMap().addMarker(marker);
            }
        }
    }

    /**
     * Draws the stops from startIndex to endIndex inclusive as a polyline with a mark on each
     * located stop. Stops without a point are skipped, so the line joins their neighbours: with
     * startIndex 2, endIndex 5 and no point on stop 3, the line runs 2, 4, 5. markWidth and
     * markHeight are not read here.
     */
    public final void drawRouteFor(MapPointValidator route, Paint routePaint, Paint dashedRoutePaint, Paint dashedHighlightPaint, Bitmap mark, int markWidth, int markHeight) {

        // The dashed highlight calls run when the shown range leaves out the first or last stop of
        // the route, or when that end stop has no point.
        if (route.startIndex != 0 || route.stops.get(0).point == null) {
            drawSegment(route.stops, dashedHighlightPaint);
        }
        if (route.endIndex != route.stops.size() - 1 || route.stops.get(route.stops.size() - 1).point == null) {
            drawReversedRoute(route.stops, dashedHighlightPaint);
        }

        // Replaced here, so callers that build their own builder afterwards discard these points.
        boundsBuilder = new LatLngBounds.Builder();
        List<LatLng> polylinePoints = new ArrayList<LatLng>();
        for (int id = route.startIndex; id <= route.endIndex; ++id) {
            GeoPoint point = route.stops.get(id).point;
            if (point == null) {
                continue;
            }
            LatLng p = new LatLng(point.getLatitude(), point.getLongitude());
            polylinePoints.add(p);
            boundsBuilder.include(p);
            MarkerOptions marker = new MarkerOptions();
            marker.position(p);
            marker.icon(BitmapDescriptorFactory.fromBitmap(mark));
            getMap().addMarker(marker);

        }
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(polylinePoints);
        // Width 6 in map units, in the colour of the route's solid paint.
        polylineOptions.width(6);
        polylineOptions.color(routePaint.getColor());
        getMap().addPolyline(polylineOptions);
    }


    /**
     * Returns -1, 0 or 1. Distances lie between 0 and Integer.MAX_VALUE, so the difference cannot
     * overflow: 300 against Integer.MAX_VALUE gives -1.
     */
    private static int compareByDistance(BusStop stopA, BusStop stopB) {
        return stopA.distance == stopB.distance ?
                0 : stopA.distance - stopB.distance < 0 ? -1 : 1;
    }

    /**
     * Stores each tick in the same array that seeded the dialog, so onStopsSelected reads the
     * final choices; the dialog arguments are not used.
     */
    private static void setStopChecked(boolean[] checks, DialogInterface dlg, int which, boolean isChecked) {
        checks[which] = isChecked;
    }

    /**
     * Ticked stops become consecutive extras p0, p1, … holding stop ids: ticks on rows 0 and 2
     * give p0 = row 0's id and p1 = row 2's. x gets the coordinate onClick uses as longitude and y
     * the one it uses as latitude, as int micro-degrees. With nothing ticked, the activity stays
     * open and shows a toast.
     */
    private void onStopsSelected(LatLng pointerCoordinates, final boolean[] mItems, ArrayList<BusStop> nearbyStops, MyMapActivity myMapActivity, DialogInterface dialog, int which) {
        Intent resultIntent = new Intent();
        int saved = 0;
        // The cast truncates toward zero: longitude 21.5 becomes 21500000.
        resultIntent.putExtra("x", (int) (pointerCoordinates.getLongitude() * 1E6));
        resultIntent.putExtra("y", (int) (pointerCoordinates.getLatitude() * 1E6));
        int j = 0;
        for (int i = 0; i < mItems.length; ++i) {
            if (mItems[i]) {
                // i indexes the dialog rows, which are the first entries of nearbyStops in the
                // same order, so row i maps to stop i.
                resultIntent.putExtra("p" + j, nearbyStops.get(i).id);
                ++j;
                ++saved;
            }
        }
        // Only a tick on at least one row ends the activity with RESULT_OK; the dialog itself
        // closes either way.
        if (saved > 0) {
            setResult(RESULT_OK, resultIntent);
            myMapActivity.finish();
        } else {
            Toast.makeText(myMapActivity, getString(R.string.toast_stops_not_selected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is wired to this listener; other views fall through.
        if (v.equals(okButton)) {
            // The camera target, at the centre of the crosshair lines, is the chosen point.
            LatLng pointerCoordinates = getMap().getCameraPosition().getTarget();
            Location loc = new Location("");
            loc.setLatitude(pointerCoordinates.getLatitude());
            loc.setLongitude(pointerCoordinates.getLongitude());

            ArrayList<BusStop> nearbyStops = findNearbyStops(loc);
            // At most five rows; with fewer stops in the store, fewer rows.
            int count = Math.min(5, nearbyStops.size());
            boolean mItems[] = new boolean[count];

            if (count > 0) {
                CharSequence[] possibleStops = new CharSequence[count];
                for (int i = 0; i < count; ++i) {
                    mItems[i] = (i < 3);//first three are preselected
                    SpannableStringBuilder cs = new SpannableStringBuilder();
                    // Worked example: 1234 m becomes "1.2 km ", shown at 0.66 of the name's text
                    // size by the span below.
                    String km = new DecimalFormat("#.# km ").format(nearbyStops.get(i).distance / 1000.0);
                    cs.append(km);
                    cs.append(UtilsCommon.formatName(nearbyStops.get(i).name));
                    cs.setSpan(new RelativeSizeSpan(0.66f), 0, km.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    possibleStops[i] = cs;
                }
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMultiChoiceItems(possibleStops, mItems, (dlg, which, isChecked) -> setStopChecked(mItems, dlg, which, isChecked))
                        .setTitle(R.string.title_mymap_designated_stops)
                        .setPositiveButton(R.string.label_OK, (dlg, which) -> onStopsSelected(pointerCoordinates, mItems, nearbyStops, this, dlg, which))
                        .setNegativeButton(R.string.label_Change, null)
                        .show();
                // getButton returns the buttons only after show(), so the colours are set here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.material_darek_glowny1_blekitny));

            } else {
                // Reached when the store holds no stops at all.
                Toast.makeText(MyMapActivity.this, getString(R.string.toast_no_stops), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before RouteDrawer is created below, since its sizes use this value.
        density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.mymap);
        ThemeHelper.applyTheme(this);


        //Setup generic stuff  -----------------------------------------------
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        redPin = ResourcesCompat.getDrawable(this.getResources(), R.drawable.pin_red_m, null);
        yellowPin = ResourcesCompat.getDrawable(this.getResources(), R.drawable.pin_yellow_m, null);
        greenPin = ResourcesCompat.getDrawable(this.getResources(), R.drawable.pin_green_m, null);

        // The map arrives later through onMapReady; until then map stays null.
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mymap_map);
        mapFragment.getMapAsync(this);
        okButton = findViewById(R.id.mymap_btnOK);
        okButton.setOnClickListener(this);
        tooMuchWarning = findViewById(R.id.mymap_txtTooMuch);
        tooMuchWarning.setVisibility(View.INVISIBLE);
        horizontalLine = findViewById(R.id.mymap_v_line_horizontal);
        verticalLine = findViewById(R.id.mymap_v_line_vertical);
        // Posted through messageHandler by the camera listener in point modes.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshStopMarkers();
            }
        };
        // Posted by the camera listener in route modes after a zoom change; it replaces only the
        // labels, whose placement depends on zoom.
        zoomTask = new Runnable() {
            @Override
            public void run() {
                if (getMarkers() != null) {
                    for (int i = 0; i < getMarkers().size(); i++) {
                        getMarkers().get(i).remove();
                    }
                }
                if (MAP_MODE_ROUTE_A == mapMode || MAP_MODE_ROUTE_B == mapMode) {
                    routeDrawer.drawStopLabels(route.stops, 5);
                }
                if (MAP_MODE_ROUTE_AB == mapMode) {
                    routeDrawer.drawCombinedStopLabels(route.stops, secondRoute.stops, 5);
                }
            }
        };


        //Create sub-objects -------------------------------------------------
        routeDrawer = new RouteDrawer();

        //  Initialize ------------------------------------------------------
        boundsBuilder = new LatLngBounds.Builder();

        // Needs toolbar and okButton from the lines above, and reads routeA or routeB for the
        // route modes.
        applyIntentMode(getIntent().getExtras());

        //Permission checks
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = false;
            // Request code 9 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9);
        } else {
            hasLocationPermission = true;
            try {
                // map is still null here, so this can throw and is logged; onMapReady enables the
                // location layer once the map exists when permission is held.
                getMap().setMyLocationEnabled(true);
            } catch (SecurityException ex1) {
                DebugLog.log("MyMapActivity->", "onCreate setMyLocation SecurityException: " + ex1.toString());

            } catch (Exception ex2) {
                DebugLog.log("MyMapActivity->", "onCreate setMyLocation Exception: " + ex2.toString());
            }
        }
    }

    /**
     * Widens the box from route A first, then from every located stop of route B including index
     * 0; the box is not reset first, so values from earlier calls stay in it.
     */
    public final void updateBoundsFromRoutes() {
        updateBoundsFromRoute();
        secondRoute = routeB;
        final int routeLen1 = secondRoute.stops.size();
        if (routeLen1 > 0) {
            for (int i = 0; i < routeLen1; ++i) {
                GeoPoint vgp = secondRoute.stops.get(i).point;
                if (vgp == null) {
                    continue;
                }
                // Truncated to whole micro-degrees, like the coordinates in updateBoundsFromRoute.
                final int actualX = (int) (vgp.getLongitude() * 1E6);
                final int actualY = (int) (vgp.getLatitude() * 1E6);
                minLongitude = (actualX < minLongitude) ? actualX : minLongitude;
                minLatitude = (actualY < minLatitude) ? actualY : minLatitude;
                //initialize spanxmax and spanymax also
                maxLongitude = (actualX > maxLongitude) ? actualX : maxLongitude;
                maxLatitude = (actualY > maxLatitude) ? actualY : maxLatitude;
            }
        }
    }

    /**
     * Points route at routeA and widens the box from its stops. With two or more stops the loop
     * starts at index 1, so the first stop is left out: latitudes 52.0, 52.25, 52.5 give
     * minLatitude 52250000 and maxLatitude 52500000.
     */
    public final void updateBoundsFromRoute() {
        route = routeA;
        final int routeLen = route.stops.size();
        if (routeLen > 1) {
            for (int i = 1; i < routeLen; ++i) {
                GeoPoint vgp = route.stops.get(i).point;
                if (vgp == null) {
                    continue;
                }
                final int actualX = (int) (vgp.getLongitude() * 1E6);
                final int actualY = (int) (vgp.getLatitude() * 1E6);

                minLongitude = (actualX < minLongitude) ? actualX : minLongitude;
                minLatitude = (actualY < minLatitude) ? actualY : minLatitude;
                maxLongitude = (actualX > maxLongitude) ? actualX : maxLongitude;
                maxLatitude = (actualY > maxLatitude) ? actualY : maxLatitude;
            }
        } else if (routeLen == 1) {  //special case for just one stop in route
            final GeoPoint vgp = route.stops.get(0).point;
            if (vgp == null) {
                return;
            }
            final int actualX = (int) (vgp.getLongitude() * 1E6);
            final int actualY = (int) (vgp.getLatitude() * 1E6);
            minLongitude = maxLongitude = actualX;
            minLatitude = maxLatitude = actualY;
        }
    }

    /**
     * Clears the map, picks the pin size from the current zoom and animates to the centre of the
     * box at zoom 16, then draws what the mode needs. Does nothing until the map exists.
     * onMapReady follows it with a fit to boundsBuilder.
     */
    public final void initializeCamera() {
        if (map != null) {
            getMap().clear();
            double movingLatitude, movingLongitude;
            //  Picks the pin size for the current zoom
            if (getMap().getCameraPosition().getZoom() <= 17f) {
                routeDrawer.sizeIndex = 1;
            }
            if (getMap().getCameraPosition().getZoom() <= 15f) {
                routeDrawer.sizeIndex = 2;
            }
            // Midpoint of the micro-degree box divided back to degrees: 52250000 and 52500000 give
            // 52.375.
            movingLatitude = (maxLatitude + minLatitude) / 2;
            movingLatitude = movingLatitude / 1e6;

            movingLongitude = (maxLongitude + minLongitude) / 2;
            movingLongitude = movingLongitude / 1e6;

            ErrorLogger.log("initialize lat = " + movingLatitude + ", lon = " + movingLongitude
                    + ", spanxmin = " + minLongitude + ", spanxmax = " + maxLongitude + ", "
                    + "spanymin = " + minLatitude + ", spanymax = " + maxLatitude);

            try {
                GeoPoint centerMap;
                centerMap = new GeoPoint(movingLatitude, movingLongitude);
                getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(centerMap.getLatitude(), centerMap.getLongitude()), 16f));
            } catch (Exception ex) {
                // Logged and skipped, so markers below are still drawn.
                ErrorLogger.logException(ex, "Wrong location coordinates");
            }
            // Seeds the camera listener's zoom comparison so only a later change triggers
            // zoomTask.
            lastZoom = getMap().getCameraPosition().getZoom();
            if (MAP_MODE_FIRST_STOP == mapMode) {
                routeDrawer.drawFirstStopMarkers();
            }
            if (MAP_MODE_ROUTE_A == mapMode || MAP_MODE_ROUTE_B == mapMode) {
                routeDrawer.drawRouteMarkers();
                routeDrawer.drawStopLabels(route.stops, 5);
            }
            if (MAP_MODE_ROUTE_AB == mapMode) {
                routeDrawer.drawBothRouteMarkers();
                routeDrawer.drawCombinedStopLabels(route.stops, secondRoute.stops, 5);
            }
            if (MAP_MODE_NEAREST_STOPS_SELECTED == mapMode) {
                // Taken before drawing so a refreshStopMarkers run cannot clear the map midway.
                lock.lock();
                horizontalLine.setVisibility(View.VISIBLE);
                verticalLine.setVisibility(View.VISIBLE);
                try {
                    routeDrawer.drawPointMarker();
                } finally {
                    lock.unlock();
                }
            }
            // Only the crosshair is shown; stop markers come from refreshStopMarkers once the
            // camera moves.
            if (MAP_MODE_SELECT_POINT == mapMode) {
                horizontalLine.setVisibility(View.VISIBLE);
                verticalLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the mode, toolbar title, OK button visibility and bounding box from the extras; b must
     * not be null. In point modes the box collapses to one point, and in route modes it is widened
     * from the routes without being reset first.
     */
    public final void applyIntentMode(Bundle b) {
        okButton.setVisibility(View.GONE);
        mapMode = b.getInt("mapmode");
        if (MAP_MODE_FIRST_STOP == mapMode) {    //First stop on route
            toolbar.setTitle(getString(R.string.menu_context_label_stop) +
                    b.getString("title"));
            updateBoundsFromRoute();
            // Reorders routeA's stop list in place, so drawFirstStopMarkers later takes the stop
            // with the highest latitude.
            sortRouteByLatitude();
        }
        if (MAP_MODE_ROUTE_A == mapMode || MAP_MODE_ROUTE_B == mapMode) {    //One route
            toolbar.setTitle(b.getString("title"));
            updateBoundsFromRoute();
        }
        if (MAP_MODE_ROUTE_AB == mapMode) {    //Two routes
            toolbar.setTitle(b.getString("title"));
            updateBoundsFromRoutes();
        }
        if (MAP_MODE_SELECT_POINT == mapMode || MAP_MODE_NEAREST_STOPS_SELECTED == mapMode || MAP_MODE_NEAREST_STOPS_LIST == mapMode) {
            toolbar.setTitle(R.string.label_nearest_stops);
            if (MAP_MODE_NEAREST_STOPS_SELECTED == mapMode) {
                //Update bounds and title
                updateBoundsFromRoute();
                toolbar.setTitle(b.getString("title"));
                if (b.containsKey("toast")) {
                    Toast.makeText(this, b.getString("toast"), Toast.LENGTH_LONG).show();
                }

            } else if (MAP_MODE_SELECT_POINT == mapMode) {
                toolbar.setTitle(R.string.title_mymap_point_coordinates);
                Toast.makeText(this, getString(R.string.toast_mymap_point_coordinates), Toast.LENGTH_LONG).show();
            }
            // The list mode keeps the button hidden from the first line of this method.
            if (MAP_MODE_NEAREST_STOPS_LIST != mapMode)
                okButton.setVisibility(View.VISIBLE);
            int x = b.getInt("x");
            int y = b.getInt("y");
            // A missing key reads as 0, so only an explicit Integer.MIN_VALUE falls back to the
            // saved preferences; otherwise x is the longitude and y the latitude in micro-degrees.
            if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                minLongitude = maxLongitude = x;
                minLatitude = maxLatitude = y;
            } else {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    // Preferences without these keys give 0 for both coordinates; with no
                    // MainActivity instance the box stays unchanged.
                    minLongitude = maxLongitude = activity.prefs.getInt("wspx", 0);
                    minLatitude = maxLatitude = activity.prefs.getInt("wspy", 0);
                }
            }
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only when the store flavour enables it.
        if (StoreFlavor.INSTANCE.isMapMenuEnabled()) {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu_map, menu);
            // The checks compare against the current map type; with no map yet, the exception is
            // swallowed and both items stay unchecked.
            try {
                menu.findItem(R.id.action_map_standard).setChecked(
                        getMap().getMapType() == Map.mapTypeNormal);
                menu.findItem(R.id.action_map_satellite).setChecked(
                        getMap().getMapType() == Map.mapTypeSatellite);
            } catch (Exception ex) {
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Re-reads mode, title and bounds from the new extras; nothing here clears or redraws the
        // map.
        super.onNewIntent(intent);
        applyIntentMode(intent.getExtras());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing and then falling through to the superclass for the home item.
                ThemeHelper.applyTheme(this);
                this.finish();
                break;
            case R.id.action_map_standard:
                getMap().setMapType(Map.mapTypeNormal);
                // Rebuilds the menu so onCreateOptionsMenu updates the ticks.
                invalidateOptionsMenu();
                return true;
            case R.id.action_map_satellite:
                getMap().setMapType(Map.mapTypeSatellite);
                invalidateOptionsMenu();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs drawSegment on the route in reverse order.
     *
     * @param itemsInRoute
     * @param paint
     */
    public final void drawReversedRoute(List<BusStop> itemsInRoute, Paint paint) {
        // Reverses the caller's own list, which is route.stops, so the second reverse is what
        // gives it back its original order.
        Collections.reverse(itemsInRoute);
        drawSegment(itemsInRoute, paint);
        Collections.reverse(itemsInRoute);
    }

    // No-op.
    public final void drawSegment(List<BusStop> itemsInRoute, Paint paint) {
    }

    /**
     * Sorts route.stops in place, which is also routeA's list. Orders by latitude, highest first,
     * so 52.9 goes before 52.1. Every stop needs a point.
     */
    public final void sortRouteByLatitude() {
        Collections.sort(route.stops, new Comparator<BusStop>() {
            @Override
            public int compare(BusStop stopA, BusStop stopB) {
                // Arguments swapped so the larger latitude sorts first; a stop without a point
                // throws.
                return Double.compare(stopB.point.getLatitude(), stopA.point.getLatitude());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns the location layer off while paused; a null map before onMapReady gives the
        // NullPointerException caught below.
        if (hasLocationPermission)
            try {
                getMap().setMyLocationEnabled(false);
            } catch (SecurityException ex) {
                DebugLog.log("MyMapActivity->", "onPause setMyLocation exception: " + ex.toString());
            } catch (NullPointerException ex) {
                DebugLog.log("MyMapActivity->", "onPause setMyLocation exception: " + ex.toString());
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the location layer back on when permission is held, mirroring onPause.
        if (hasLocationPermission)
            try {
                getMap().setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                DebugLog.log("MyMapActivity->", "onResume setMyLocation exception: " + ex.toString());
            } catch (NullPointerException ex) {
                DebugLog.log("MyMapActivity->", "onResume setMyLocation exception: " + ex.toString());
            }
    }

    /**
     * Rebuilds every marker in point modes: clears the map, redraws the chosen point, collects up
     * to 101 stops inside the view, nearest first, then either draws them with labels or posts the
     * too-many warning. Runs on the main thread through refreshTask, under lock.
     */
    public final void refreshStopMarkers() {
        lock.lock();
        try {
            // Removes everything, labels and the point marker included, so all of it is drawn
            // again below.
            getMap().clear();
            //narysuj punkt
            if (MAP_MODE_NEAREST_STOPS_SELECTED == mapMode) {
                routeDrawer.drawPointMarker();
            }
            visibleStops = new ArrayList<>(100);
            Location loc = new Location("");
            loc.setLatitude(getMap().getCameraPosition().getTarget().getLatitude());
            loc.setLongitude(getMap().getCameraPosition().getTarget().getLongitude());
            // Sorted nearest to the camera target first, which gives the pin colour ordering and
            // lets the scan stop early.
            ArrayList<BusStop> nearbyStops = findNearbyStops(loc);
            // Far-left is taken as the top-left corner and near-right as the bottom-right corner
            // of the view.
            VisibleRegion visibleRgn = getMap().getProjection().getVisibleRegion();
            LatLng topLeft = visibleRgn.getFarLeft();
            LatLng bottomRight = visibleRgn.getNearRight();
            for (BusStop eachStop : nearbyStops) {
                tooManyStops = false;
                if (eachStop.point == null) {
                    continue;
                }
                double lat = eachStop.point.getLatitude();
                double lon = eachStop.point.getLongitude();

                // Stop searching at the first stop outside the view
                if ((lon < topLeft.getLongitude() || lon > bottomRight.getLongitude())
                        && (lat > topLeft.getLatitude() || lat < bottomRight.getLatitude())) {
                    // Ends the scan at the first stop lying outside the view on both axes at once,
                    // beyond a corner; a stop outside on one axis only is skipped and the scan
                    // goes on.
                    break;
                }
                // Strict comparisons, so a stop exactly on an edge is not counted as visible.
                if (lon > topLeft.getLongitude() && lon < bottomRight.getLongitude()
                        && lat < topLeft.getLatitude() && lat > bottomRight.getLatitude()) {
                    visibleStops.add(eachStop);
                }
                if (visibleStops.size() > STOPS_THRESHOLD) {
                    tooManyStops = true;
                    break;
                }
                if (visibleStops.size() > 100) {
                    tooManyStops = true;
                    break;
                }
            }
            redPin.setBounds(-10, -34, 11, 0);
            yellowPin.setBounds(-10, -34, 11, 0);
            greenPin.setBounds(-10, -34, 11, 0);
            // Fewer than 100 visible stops are drawn; at 100 or more only the warning is posted.
            if (visibleStops.size() < STOPS_THRESHOLD) {
                int count = 0;
                for (BusStop stop : visibleStops) {
                    // Below zoom 18, or for a stop without per-point data, one
                    // marker goes at stop.point. Otherwise every entry of stop.points gets its own
                    // marker.
                    if (getMap().getCameraPosition().getZoom() < 18 || stop.points == null || stop.points.size() == 0) {
                        // show one marker per stop with center position
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(stop.point.getLatitude(), stop.point.getLongitude()));
                        // The three nearest visible stops get green, the next two yellow, the rest
                        // red; in list mode all are red. With 7 visible stops: 3 green, 2 yellow,
                        // 2 red.
                        if (count < 3 && MAP_MODE_NEAREST_STOPS_LIST != mapMode) {
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) greenPin).getBitmap()));
                        } else if (count < 5 && MAP_MODE_NEAREST_STOPS_LIST != mapMode) {
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) yellowPin).getBitmap()));
                        } else {
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) redPin).getBitmap()));
                        }
                        getMap().addMarker(markerOptions);
                    } else {
                        // show one marker per point of the stop
                        for (GeoPoint point : stop.points) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(point.getLatitude(), point.getLongitude()));
                            if (count < 3 && MAP_MODE_NEAREST_STOPS_LIST != mapMode) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) greenPin).getBitmap()));
                            } else if (count < 5 && MAP_MODE_NEAREST_STOPS_LIST != mapMode) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) yellowPin).getBitmap()));
                            } else {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) redPin).getBitmap()));
                            }
                            getMap().addMarker(markerOptions);
                        }
                    }
                    // Counted per stop, so all points of one stop share one colour.
                    ++count;
                }
                // Posted through the handler, which hides the warning.
                messageHandler.sendEmptyMessage(MSG_TOO_MANY_DONE);
                // Labels are placed after the markers, with padding 5, for the same visible stops.
                routeDrawer.drawStopLabels(visibleStops, 5);
            } else
                messageHandler.sendEmptyMessage(MSG_TOO_MANY_WARNING);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onMapReady(Map map) {
        // Everything that draws needs this reference, so it is stored before initializeCamera
        // below runs.
        this.map = map;
        getMap().getUiSettings().setZoomControlsEnabled(true);
        // Only when permission was already held; if it arrives later, onRequestPermissionsResult
        // turns the layer on.
        if (hasLocationPermission) {
            getMap().setMyLocationEnabled(true);
            getMap().getUiSettings().setMyLocationButtonEnabled(true);
        }

        getMap().setOnMyLocationButtonClickListener(new Map.MyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // false lets the map's own handling of the button run.
                return false;//allow default action
            }
        });
        // In route modes a change in the camera's zoom schedules zoomTask 200 ms later. In point
        // modes every move reschedules refreshTask 300 ms later. Removing the pending callback
        // first means only the last move within the delay runs.
        getMap().setOnCameraMoveListener(new Map.CameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition pos = getMap().getCameraPosition();
                // Route modes react only to zoom changes; the three point modes react to every
                // move.
                if (MAP_MODE_SELECT_POINT != mapMode && MAP_MODE_NEAREST_STOPS_SELECTED != mapMode && MAP_MODE_NEAREST_STOPS_LIST != mapMode) {
                    //zoomed?
                    if (pos.getZoom() != lastZoom) {
                        lastZoom = pos.getZoom();
                        messageHandler.removeCallbacks(zoomTask);
                        messageHandler.postDelayed(zoomTask, 200);
                    }
                } else {
                    messageHandler.removeCallbacks(refreshTask);
                    messageHandler.postDelayed(refreshTask, 300);
                }

            }

        });
        // Centres on the box at zoom 16 and draws the markers for the mode, replacing
        // boundsBuilder in most route modes.
        initializeCamera();
        try {
            // Fitted to whatever boundsBuilder the drawing left; any exception, such as one from
            // building with no points, is swallowed and the camera stays where initializeCamera
            // sent it.
            CameraUpdateWrapper cameraupdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
            getMap().animateCamera(cameraupdate);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[],
            int[] grantResults) {
        DebugLog.log("MyMapActivity->", "onRequestPermissionsResult");
        switch (requestCode) {
            // The only request this activity makes, from onCreate.
            case 9: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                    try {
                        // If the map is not ready yet this throws and is logged; onMapReady then
                        // sees the flag set and enables the layer.
                        getMap().setMyLocationEnabled(true);
                    } catch (SecurityException ex1) {
                        DebugLog.log("MyMapActivity->", "onRequestPermissionsResult setMyLocation SecurityException: " + ex1.toString());
                    } catch (Exception ex2) {
                        DebugLog.log("MyMapActivity->", "onRequestPermissionsResult setMyLocation Exception: " + ex2.toString());
                    }
                    // permission granted
                } else {
                    // Without permission the map still works, but without the location layer and
                    // button.
                    Toast.makeText(this, R.string.rtp_fine_location_toast,
                            Toast.LENGTH_LONG).show();
                    hasLocationPermission = false;
                }
            }
        }
    }


}
