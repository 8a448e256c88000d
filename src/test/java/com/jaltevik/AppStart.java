/*
 * Launches the app as the platform would, from its package's launch intent. A local data server is
 * started from stubs/dataserver and the app is pointed at it, a calendar provider is registered
 * under the calendar authority, and external storage is reported as mounted. After pumping the
 * main looper for about a second, it follows one activity started by the launcher activity, if
 * there is one. It then draws that activity's window into target/start.png and prints every
 * visible non-empty text in its view tree. The finally block stops the server even when the launch
 * fails.
 */
package com.jaltevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltevik.stubs.CalendarProvider;
import com.jaltevik.stubs.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app launched as Android launches it, against the data server stand-in. Run with
 * README's start command; it saves target/start.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started outside the try: if start throws, there is no server for the finally block to
        // stop.
        DataServer server = DataServer.start(new File("stubs/dataserver"));
        try {
            server.pointApp();
            Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
            // a device's storage is mounted; Robolectric's is not until told
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent names the launcher activity, so its class is found from the
            // manifest rather than written here; Class.forName turns the component's class name
            // into the class Robolectric builds.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().visible().get();
            // Fifty rounds of running queued main-thread work with 20 ms sleeps, about one second
            // in all, give background work time to post its results before the screen is read.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // the screen in front: one the launcher activity started, if it started one
            Intent next = shadowOf(shown).peekNextStartedActivity();
            // An intent without a component cannot be turned into a class here, so only an
            // explicit one replaces the shown activity.
            if (next != null && next.getComponent() != null) {
                shown = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = shown.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and with the NATIVE graphics mode
            // the draw call renders real pixels into it.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // FileOutputStream does not create folders, so target/ must already exist.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality argument has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + shown.getClass().getName() + " (target/start.png)");
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that prints each visible TextView's text indented by two spaces, including
     * buttons and other TextView subclasses; a view that is not VISIBLE is skipped together with
     * all its children, so hidden or gone subtrees print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
