/*
 * Runs SmartPush against DataServer. Configuring it with the dev id makes it fetch the campaigns
 * due now and post each as a notification. A notification's tap intent, opened in
 * SmartNotificationActionActivity, finishes that screen and starts the campaign's own intent: web
 * view, market, SMS or call. Each tap is also posted back as a click record. The second test
 * checks that the screen still finishes when no app takes the action. Both tests reset the
 * SmartPush singleton and point the app at the server first.
 */
package pl.zenteno.android.smartpush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jaltevik.PrefUtils;
import com.jaltevik.R;
import com.jaltevik.stubs.DataServer;
import com.jaltevik.stubs.ClicksHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pl.zenteno.android.InAppWebView;

@RunWith(RobolectricTestRunner.class)
public class SmartPushTest {

    @Test
    public void dueCampaignsBecomeNotificationsWhoseActionsStartTheirIntentsAndRecordClicks() throws Exception {
        DataServer server = DataServer.start(new File("stubs/dataserver"));
        ClicksHandler clicks = server.clicks;
        try {
            server.pointApp();
            Application app = RuntimeEnvironment.getApplication();
            // Clears the singleton so getInstance builds a fresh one on this test's application.
            SmartPush.instance = null;
            SmartPush.getInstance(app).configure(app.getString(R.string.smart_dev_id));

            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Campaigns arrive from the server on another thread, so this waits for four
            // notifications, one for each action kind checked below.
            waitFor(() -> shadowOf(manager).getAllNotifications().size() == 4);
            Map<String, Intent> started = new HashMap<>();
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // The saved intent inside the content PendingIntent is what a tap on the
                // notification would send.
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                SmartNotificationActionActivity action = Robolectric.buildActivity(SmartNotificationActionActivity.class, tap).setup().get();
                assertTrue(action.isFinishing());
                // Keyed by the text after the action's last underscore: an action ending in
                // _NOTIFICATION_WEB gives WEB, and one ending in _SHORTCUT_CLICK2CALL gives
                // CLICK2CALL.
                started.put(tap.getAction().substring(tap.getAction().lastIndexOf('_') + 1), shadowOf(action).getNextStartedActivity());
            }
            Intent web = started.get("WEB");
            assertEquals(InAppWebView.class.getName(), web.getComponent().getClassName());
            assertEquals("http://studio.example/nowosci", web.getStringExtra("REDIRECT_URI"));
            assertEquals(Intent.ACTION_VIEW, started.get("MARKET").getAction());
            assertEquals("market://details?id=com.jaltevik.dzwonek", started.get("MARKET").getDataString());
            assertEquals("smsto:7000", started.get("SMS").getDataString());
            assertEquals("BILET N", started.get("SMS").getStringExtra("sms_body"));
            assertEquals("tel:+48000000000", started.get("CLICK2CALL").getDataString());

            // Clicks reach /push/clicks asynchronously, so this waits until all four records are
            // stored.
            waitFor(() -> clicks.clicks.size() == 4);
            List<String> campaigns = new ArrayList<>();
            for (String click : clicks.clicks) {
                // Each record is device;campaign;yyyyMMddHHmmss;type. The device must be this
                // app's id and the type N.
                String[] fields = click.split(";");
                assertEquals(PrefUtils.getDeviceId(app), fields[0]);
                assertEquals("N", fields[3]);
                campaigns.add(fields[1]);
            }
            // Sorted because clicks arrive in no fixed order; each of campaigns 101 to 104 must
            // have exactly one click.
            campaigns.sort(null);
            assertEquals(List.of("101", "102", "103", "104"), campaigns);
        } finally {
            server.stop();
        }
    }

    @Test
    public void actionsThatNoAppOnTheDeviceTakesJustCloseTheScreen() throws Exception {
        DataServer server = DataServer.start(new File("stubs/dataserver"));
        try {
            server.pointApp();
            Application app = RuntimeEnvironment.getApplication();
            SmartPush.instance = null;
            // With checkActivities(true), Robolectric throws when no activity matches a started
            // intent, as on a device with no app to take it.
            shadowOf(app).checkActivities(true);
            String action = "pl.zenteno.android.mobiempush.ACTION_";
            Intent[] taps = {
                new Intent(action + "NOTIFICATION_WEB").putExtra("browser_type", 2).putExtra("notification_web_url", "http://studio.example/nowosci"),
                new Intent(action + "NOTIFICATION_MARKET").putExtra("notification_market_name", "market://details?id=com.jaltevik.dzwonek"),
                new Intent(action + "SHORTCUT_MARKET").putExtra("shortcut_market_name", "market://details?id=com.jaltevik.dzwonek"),
                new Intent(action + "SHORTCUT_SMS").putExtra("shortcut_smsto", "smsto:7000"),
                new Intent(action + "SHORTCUT_CLICK2CALL").putExtra("shortcut_call_number", "tel:+48000000000")};
            for (Intent tap : taps) {
                tap.setClass(app, SmartNotificationActionActivity.class);
                // Every tap must still leave the screen finishing, so a failed start has to be
                // handled inside the activity.
                assertTrue(tap.getAction(), Robolectric.buildActivity(SmartNotificationActionActivity.class, tap).setup().get().isFinishing());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper before each check so
     * that posted work runs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
