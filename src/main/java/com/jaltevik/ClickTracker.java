/*
 * Queues notification click records and posts them to the push service, and keeps every unsent
 * record in shared preferences so that a failed post is retried with the next click. Each call
 * runs on the one shared thread. It appends the new records unless they are already stored, posts
 * the whole stored string, and empties it only on a 2xx answer.
 */
package com.jaltevik;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.zenteno.android.smartpush.SmartPush;

/**
 * Keeps click records ("device;campaign;time;type#$#") under "notification_saved_clicks" and
 * sends all kept ones to the push service's clicks address; what was sent is dropped. Clicks that
 * could not be sent stay for the next try.
 */
public class ClickTracker {
    public static final String TAG = LogUtils.tag("clicks");
    private static final String SAVED_CLICKS = "notification_saved_clicks";
    /** One thread for every tracker, so the kept records change in one order. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private final SharedPreferences prefs;

    public ClickTracker(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * clicks may already be kept (re-sent stored clicks): then they are not added twice.
     */
    public void trackClicks(final String clicks) {
        SENDER.execute(() -> {
            String saved = prefs.getString(SAVED_CLICKS, "");
            // This is a substring test, so re-sent records that are already stored leave the
            // string unchanged and are posted only once per attempt.
            if (!saved.contains(clicks)) {
                saved += clicks;
                // The record is stored before the post, so a failed post cannot lose it; the
                // synchronous commit runs on SENDER, off the UI thread.
                prefs.edit().putString(SAVED_CLICKS, saved).commit();
            }
            if (send(saved)) {
                prefs.edit().putString(SAVED_CLICKS, "").commit();
            }
        });
    }

    private boolean send(String clicks) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SmartPush.getClient().url + "clicks").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(clicks.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx status counts as success: 204 / 100 is 2, while 304 or 500 give 3 or 5 and
            // keep the records for the next try.
            return code / 100 == 2;
        } catch (IOException e) {
            LogUtils.error(TAG, "sending clicks failed: " + e);
            return false;
        }
    }
}
