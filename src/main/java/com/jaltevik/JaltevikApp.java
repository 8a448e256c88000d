package com.jaltevik;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.chibatching.kotpref.Kotpref;
import com.jaltevik.trcommon.UtilsCommon;

import java.io.File;

/**
 * The Application, and the registry of the app-wide objects the screens share. It gives
 * WorkManager its configuration when first used.
 */
public class JaltevikApp extends Application implements Configuration.Provider {
    private static final String TAG = "JaltevikApp";
    /** City id of the test data (test.zip or test.tr2 in the data dir). */
    private static final int TEST_CITY_ID = 9999;

    private static JaltevikApp instance;
    private static TransportDatabase settingsRepo;
    /** The TR1 (zip) model, made once by MainActivity. */
    private static TransitDataModel transitDataModel;
    /** The TR2 (.tr2) model, made once by MainActivity. */
    private static FavoritesListModel prefs;
    /** The model of the loaded city, TR1 or TR2. */
    private static CityDataHandler locationProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Kotpref.INSTANCE.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static JaltevikApp getInstance() {
        return instance;
    }

    public static void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    public static TransportDatabase getSettingsRepo() {
        return settingsRepo;
    }

    public static void setSettingsRepo(TransportDatabase repo) {
        settingsRepo = repo;
    }

    public static TransitDataModel getTransitDataModel() {
        return transitDataModel;
    }

    public static void setRouteStore(TransitDataModel model) {
        transitDataModel = model;
    }

    public static FavoritesListModel getPrefs() {
        return prefs;
    }

    public static void setPrefs(FavoritesListModel model) {
        prefs = model;
    }

    public static CityDataHandler getLocationProvider() {
        return locationProvider;
    }

    public static void setLocationProvider(CityDataHandler provider) {
        locationProvider = provider;
    }

    /**
     * Whether the city's timetable is in the TR2 format: a city whose dbversion is 1, or the test
     * city when test.tr2 is present.
     */
    public static boolean isEnabledFor(Context ctx, int cityId) {
        if (cityId == TEST_CITY_ID) {
            return new File(UtilsCommon.dataDir(ctx) + "test.tr2").exists();
        }
        return TransportDatabase.getInstance(ctx).hasDbVersion1(cityId);
    }
}
