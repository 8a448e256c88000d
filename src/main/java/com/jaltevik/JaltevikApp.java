/*
 * An Application subclass whose onCreate records the instance and initialises Kotpref. It is also
 * a static registry the screens use instead of passing objects to each other: the database, the
 * TR1 and TR2 models, the active city model and the route planner's last search. The setters only
 * store references, and nothing here builds or clears them, so each getter returns null until some
 * screen has set it. isEnabledFor decides a city's format from a test file or from the database.
 * WorkManager gets a default configuration when it asks.
 */
package com.jaltevik;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.chibatching.kotpref.Kotpref;
import com.jaltevik.trcommon.UtilsCommon;

import java.io.File;
import java.util.ArrayList;

/**
 * The Application, and the registry of the app-wide objects the screens share. It gives
 * WorkManager its configuration when first used.
 */
public class JaltevikApp extends Application implements Configuration.Provider {
    private static final String TAG = "JaltevikApp";
    /** City id of the test data (test.zip or test.tr2 in the data dir). */
    private static final int TEST_CITY_ID = 9999;

    private static JaltevikApp instance;
    private static TransportDatabase database;
    /** The TR1 (zip) model, made once by MainActivity. */
    private static TransitDataModel transitDataModel;
    /** The TR2 (.tr2) model, made once by MainActivity. */
    private static FavoritesListModel tr2Model;
    /** The model of the loaded city, TR1 or TR2. */
    private static CityDataHandler cityModel;

    /*
     * The route planner's last search, which the result and details screens read: the kinds of its start and finish (TR1 TrackFavEntry.RodzajMiejsca or TR2
     * TrackFavEntry2.Rodzaje ordinals), the TR1 start and finish names, the TR2 favourite's query
     * arguments, the TR2 start and finish stops, and the TR1 start and finish stop indices.
     */
    private static int trackStartKind;
    private static int trackEndKind;
    private static String trackStartName;
    private static String trackEndName;
    private static String[] trackFavoriteArgs;
    private static ArrayList<TrackEndpoint> trackStart;
    private static ArrayList<TrackEndpoint> trackEnd;
    private static int[] trackStartStops;
    private static int[] trackEndStops;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        // Runs before any screen starts, so Kotpref-backed preferences have a context when they
        // are first read.
        Kotpref.INSTANCE.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings only, with no custom worker factory or executor.
        return new Configuration.Builder().build();
    }

    public static JaltevikApp getInstance() {
        return instance;
    }

    public static void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    public static TransportDatabase getDatabase() {
        return database;
    }

    public static void setDatabase(TransportDatabase repo) {
        database = repo;
    }

    public static TransitDataModel getTransitDataModel() {
        return transitDataModel;
    }

    /**
     * Each model setter only replaces the reference; the old model is not closed or released here.
     */
    public static void setTransitDataModel(TransitDataModel model) {
        transitDataModel = model;
    }

    public static FavoritesListModel getTr2Model() {
        return tr2Model;
    }

    public static void setTr2Model(FavoritesListModel model) {
        tr2Model = model;
    }

    public static CityDataHandler getCityModel() {
        return cityModel;
    }

    /**
     * Callers such as FavoritesAdapter treat a null city model as having no data.
     */
    public static void setCityModel(CityDataHandler provider) {
        cityModel = provider;
    }

    public static int getTrackStartKind() {
        return trackStartKind;
    }

    public static void setTrackStartKind(int startKind) {
        trackStartKind = startKind;
    }

    public static int getTrackEndKind() {
        return trackEndKind;
    }

    public static void setTrackEndKind(int finishKind) {
        trackEndKind = finishKind;
    }

    public static String getTrackStartName() {
        return trackStartName;
    }

    public static void setTrackStartName(String startName) {
        trackStartName = startName;
    }

    /** The TR1 finish name. */
    public static String getTrackEndName() {
        return trackEndName;
    }

    public static void setTrackEndName(String finishName) {
        trackEndName = finishName;
    }

    /** City id, start kind, start id, finish kind and finish id, in the favtrasyv2 columns' order. */
    public static String[] getTrackFavoriteArgs() {
        return trackFavoriteArgs;
    }

    public static void setTrackFavoriteArgs(String[] favoriteArgs) {
        trackFavoriteArgs = favoriteArgs;
    }

    public static ArrayList<TrackEndpoint> getTrackStart() {
        return trackStart;
    }

    public static void setTrackStart(ArrayList<TrackEndpoint> start) {
        trackStart = start;
    }

    public static ArrayList<TrackEndpoint> getTrackEnd() {
        return trackEnd;
    }

    public static void setTrackEnd(ArrayList<TrackEndpoint> finish) {
        trackEnd = finish;
    }

    public static void setTrackStartStops(int[] startStops) {
        trackStartStops = startStops;
    }

    public static void setTrackEndStops(int[] finishStops) {
        trackEndStops = finishStops;
    }

    /**
     * Whether the city's timetable is in the TR2 format: a city whose dbversion is 1, or the test
     * city when test.tr2 is present.
     */
    public static boolean isEnabledFor(Context ctx, int cityId) {
        if (cityId == TEST_CITY_ID) {
            // The test city counts as TR2 only when test.tr2 is in the data directory. City 9999
            // without that file gives false, whatever the database holds.
            return new File(UtilsCommon.dataDir(ctx) + "test.tr2").exists();
        }
        // Every other city is decided by the database singleton for this context.
        return TransportDatabase.getInstance(ctx).hasDbVersion1(cityId);
    }
}
