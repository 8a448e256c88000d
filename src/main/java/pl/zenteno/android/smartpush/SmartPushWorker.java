/*
 * schedule turns a WorkerConfig into unique periodic work that carries the developer id and the
 * notification timeout as input data. WorkManager then runs doWork on a background thread at each
 * interval. doWork sends one GET to the selected client's address, parses the JSON array of
 * campaigns with Gson and hands each campaign to post. post creates the notification channel if
 * needed, builds an intent with the campaign's action extras and shows the notification. A network
 * or parse failure makes WorkManager retry later.
 */
package pl.zenteno.android.smartpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jaltevik.LogUtils;
import com.jaltevik.PrefUtils;
import com.jaltevik.R;
import com.jaltevik.WorkerConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Periodically asks the push service for the campaigns due to this device and posts each as a
 * notification that opens SmartNotificationActionActivity with the campaign's action.
 */
public class SmartPushWorker extends Worker {
    public static final String TAG = LogUtils.tag("worker");
    private static final String WORK_NAME = "smartpush";
    private static final String DEVELOPER_ID = "developer_id";
    private static final String TIMEOUT = "notification_timeout";

    /**
     * A campaign as the service sends it. type is the action: WEB, MARKET, SMS or CLICK2CALL;
     * target its address (web URL, market URI, smsto: or tel: URI).
     */
    static class Campaign {
        /**
         * Gson fills these fields by name from the JSON. A missing number stays 0 and a missing
         * string stays null.
         */
        int id;
        String title;
        String text;
        String type;
        String target;
        String smsBody;
        int browserType;
    }

    public SmartPushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The schedule already made is kept.
     */
    public static void schedule(Context context, WorkerConfig config) {
        LogUtils.setDebugEnabled(config.debug);
        Data input = new Data.Builder()
                .putString(DEVELOPER_ID, config.developerId)
                .putLong(TIMEOUT, config.notificationTimeoutMs)
                .build();
        // WorkManager raises an interval under fifteen minutes to fifteen minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SmartPushWorker.class, config.intervalMs, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .build();
        // Because of KEEP, calling this again does not restart the schedule. A changed interval,
        // developer id or timeout takes effect only once the existing work is gone.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            // Each value is URL-encoded, so a device id of "a b" is sent as a+b. A missing
            // developer id or device id is sent as an empty value.
            String query = "campaigns?developer=" + encode(getInputData().getString(DEVELOPER_ID))
                    + "&device=" + encode(PrefUtils.getDeviceId(context))
                    + "&rodo=" + encode(PrefUtils.prefs(context).getString("pl.zenteno.android.mobiempush.rodo", ""));
            // SmartPush.getClient() picks the service, and the query is appended to its url as it
            // stands.
            HttpURLConnection connection = (HttpURLConnection) new URL(SmartPush.getClient().url + query).openConnection();
            Campaign[] campaigns;
            // try-with-resources closes the stream even when parsing fails.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                campaigns = new Gson().fromJson(in, Campaign[].class);
            }
            for (Campaign campaign : campaigns) {
                // A missing timeout reads as 0, which post treats as no timeout.
                post(context, campaign, getInputData().getLong(TIMEOUT, 0));
            }
            LogUtils.debug(TAG, campaigns.length + " campaigns posted");
            return Result.success();
        } catch (IOException | JsonParseException e) {
            LogUtils.error(TAG, "campaigns not fetched: " + e);
            return Result.retry();
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static void post(Context context, Campaign campaign, long timeoutMs) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        String channelId = context.getString(R.string.appNotificationChannelId);
        // The channel is created on the first post that finds it missing. Before API 26 channels
        // do not exist, so the step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.notificationChannelTitle, context.getString(R.string.app_name)),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, SmartNotificationActionActivity.class)
                .setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_" + campaign.type)
                .putExtra("campaign_id", campaign.id);
        // An unknown type adds no target extras, leaving only the campaign id for
        // SmartNotificationActionActivity.
        switch (campaign.type) {
            case "WEB":
                intent.putExtra("notification_web_url", campaign.target).putExtra("browser_type", campaign.browserType);
                break;
            case "MARKET":
                intent.putExtra("notification_market_name", campaign.target);
                break;
            case "SMS":
                intent.putExtra("notification_smsto", campaign.target).putExtra("sms_body", campaign.smsBody);
                break;
            case "CLICK2CALL":
                intent.putExtra("notification_call_number", campaign.target);
                break;
        }
        // FLAG_IMMUTABLE exists from API 23, so it is added only there. FLAG_UPDATE_CURRENT makes
        // a repeat of the same campaign id replace the extras of the earlier pending intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(campaign.title)
                .setContentText(campaign.text)
                .setContentIntent(PendingIntent.getActivity(context, campaign.id, intent, flags))
                .setAutoCancel(true);
        // A timeout of 0 or less keeps the notification up until it is tapped or dismissed.
        // setAutoCancel removes it when tapped.
        if (timeoutMs > 0) {
            builder.setTimeoutAfter(timeoutMs);
        }
        // The campaign id is also the notification id, so a campaign fetched again replaces its
        // notification instead of adding a second one.
        manager.notify(campaign.id, builder.build());
    }
}
