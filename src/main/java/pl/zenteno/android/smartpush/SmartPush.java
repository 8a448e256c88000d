/*
 * Entry point that an app uses to configure background push checks. getInstance creates one shared
 * SmartPush per process, and its constructor lets the injector fill prefs and clickStore.
 * configure and configureDebug build a WorkerConfig and go through scheduleWork. scheduleWork
 * first forwards any clicks saved in prefs to clickStore, then schedules SmartPushWorker.
 * setRodoStatus stores a flag string in prefs.
 */
package pl.zenteno.android.smartpush;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltevik.ClickTracker;
import com.jaltevik.Injector;
import com.jaltevik.LogUtils;
import com.jaltevik.PrefUtils;
import com.jaltevik.WorkerConfig;

import pl.zenteno.android.PermissionConfigurator;

public class SmartPush {
    public static final String TAG = LogUtils.tag("instance");

    public static SmartPushClient client = SmartPushClient.ZENTENO;

    /**
     * Volatile with double-checked locking, so a thread that sees a non-null instance also sees it
     * fully constructed. Only the first caller's context is kept.
     */
    public static volatile SmartPush instance;
    public final Context appContext;
    public SharedPreferences prefs;
    public ClickTracker clickStore;

    public static SmartPush getInstance(Context context) {
        if (instance == null) {
            synchronized (SmartPush.class) {
                if (instance == null) {
                    instance = new SmartPush(context);
                }
            }
        }
        return instance;
    }

    public static SmartPushClient getClient() {
        return client;
    }

    public static void setClient(SmartPushClient client) {
        SmartPush.client = client;
    }

    public SmartPush(Context context) {
        LogUtils.debug(TAG, "instantiate smartpush");
        this.appContext = context;
        // prefs and clickStore are not assigned in this class; the other methods rely on this call
        // having set them.
        Injector.get(context).injectSmartPush(this);
    }

    public void configurePermissions(AppCompatActivity activity) {
        new PermissionConfigurator(activity);
    }

    public void configure(String developerId) {
        LogUtils.info(TAG, "configure with developerId = " + developerId);

        // One hour in milliseconds (3,600,000), used when no time_between_notification is stored.
        // The third WorkerConfig argument works out to 48 hours, or 172,800,000 ms.
        Long backgroundCheckIntervalMs = 1000L*60*60;
        Long timeBetweenNotification = PrefUtils.getLong(prefs, "time_between_notification", backgroundCheckIntervalMs);
        scheduleWork(new WorkerConfig(developerId, timeBetweenNotification,60L* 60 * 48 * 1000, Boolean.FALSE));
    }

    public final void scheduleWork(WorkerConfig config) {
        // Saved clicks are handed to clickStore before the worker is scheduled.
        restoreSavedClicks();
        SmartPushWorker.schedule(appContext, config);
    }

    public void configureDebug(String developerId) {
        LogUtils.info(TAG, "configure with developerId = " + developerId);
        scheduleWork(new WorkerConfig(developerId, 60L * 3 * 1000, 0L, Boolean.TRUE));
    }

    public final void restoreSavedClicks() {
        String clicks = "";
        try {
            clicks = prefs.getString("notification_saved_clicks", "");
        } catch (OutOfMemoryError ex) {
            prefs.edit().putString("notification_saved_clicks", "").apply();
        }
        if (!clicks.equals("")) {
            clickStore.trackClicks(clicks);
        }
    }

    public void setRodoStatus(String rodoStatus) {
        LogUtils.info(TAG, "setRodoStatus " + rodoStatus);
        // An empty status is stored as "0".
        if (rodoStatus.isEmpty()) {
            rodoStatus="0";
        }
        prefs.edit().putString("pl.zenteno.android.mobiempush.rodo", rodoStatus).apply();
    }
}
