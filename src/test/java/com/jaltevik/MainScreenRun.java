/*
 * Drives the whole app up to its main screen for other tests. The constructor resets the
 * process-wide statics, routes every AsyncTask onto one counted background thread, serves a
 * private linked copy of the sample data, and registers the calendar provider and mounted storage.
 * launch, answerConsent, started, chooseCity and loaded then step through a first start in that
 * order. All waiting goes through waitFor, which pumps the main looper every 10 ms until a
 * condition holds, usually tasksDone. serve rewrites single paths of the served data without
 * touching the sample files, and stop drains the tasks, stops the server and resets the statics
 * again.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.impl.WorkManagerImpl;

import com.jaltevik.activities.AdresyActivity;
import com.jaltevik.activities.ChooseCityActivity;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.activities.MyMapActivity2;
import com.jaltevik.stubs.CalendarProvider;
import com.jaltevik.stubs.DataServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import pl.obsalix.rodo.RodoActivity;
import pl.obsalix.rodo.RodoPreferenceManager;
import pl.zenteno.android.smartpush.SmartPush;

/**
 * Test support: the app run as a user runs it, against the data server stand-in, up to a loaded
 * main screen, for the screens' tests: it resets the statics that survive between Robolectric
 * tests, starts the server with the app pointed at it, installs the host stand-ins of the start
 * (calendar provider, mounted storage), launches MainActivity as the launcher does, answers the
 * consent screen, and picks, downloads and loads a city. Stop it in @After.
 */
public class MainScreenRun {
    public final DataServer server;
    /**
     * Holds the last launch; relaunch uses it to take MainActivity through pause, stop and
     * destroy.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    /**
     * The app's background tasks (AsyncTask, which it starts only with execute(): one at a time,
     * as Android's serial executor runs them), counted from their start until they have run.
     */
    private static final AtomicInteger tasksLeft = new AtomicInteger();
    /**
     * One daemon thread runs the tasks one after another in start order, and a task still stuck at
     * the end does not keep the JVM alive. The executor and the count are static, so every
     * instance and test in the JVM shares them.
     */
    private static final ExecutorService taskThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "app tasks");
        thread.setDaemon(true);
        return thread;
    });

    public MainScreenRun() throws Exception {
        resetStatics();
        // Every execute() now goes through here. The count is raised on the calling thread before
        // the task is queued, so tasksDone cannot read zero between a task's start and its run,
        // and the finally block lowers it even when the task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksLeft.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksLeft.decrementAndGet();
                }
            });
        });
        // the sample data linked into a folder of its own, so that a test may change what is served
        File sampleData = Files.createTempDirectory("dataserver").toFile();
        // stubs/dataserver must exist under the working directory. Each entry is linked rather
        // than copied, so serve can later replace single entries without changing the sample
        // files.
        for (File file : new File("stubs/dataserver").getAbsoluteFile().listFiles()) {
            Files.createSymbolicLink(new File(sampleData, file.getName()).toPath(), file.toPath());
        }
        server = DataServer.start(sampleData);
        server.pointApp();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The process-wide state the app keeps in statics, as a fresh process has it. */
    public static void resetStatics() throws Exception {
        // Robolectric gives each test a new application but keeps the loaded classes, so without
        // this reset these statics would carry the previous test's database, models and flags.
        TransportDatabase.instance = null;
        JaltevikApp.setDatabase(null);
        JaltevikApp.setTransitDataModel(null);
        JaltevikApp.setTr2Model(null);
        JaltevikApp.setCityModel(null);
        MainActivity.instance = null;
        MainActivity.cityId = 0;
        MainActivity.appInverted = true;
        FileDownloadTask.downloading = false;
        AppFlags.operationInProgress = false;
        BusStop.stopCounter = 0;
        BusStop.locatedStopCounter = 0;
        ScanState.cancellingWhenTimetableScanRequested = false;
        RodoPreferenceManager.instance = null;
        SmartPush.instance = null;
        // what the TR2 map and the address screen were last given
        MyMapActivity2.selectedStop = null;
        MyMapActivity2.selectedTrack = null;
        MyMapActivity2.selectedPosition = null;
        MyMapActivity2.currentRoute = null;
        AdresyActivity.savedAddress = "";
        AdresyActivity.savedCity = null;
        // WorkManager keeps the first application it was made for
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            // Reflection is needed because these fields are not public; nulling both drops the
            // instance bound to an earlier application.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Lets the tasks still running end and resets the statics, so that nothing reaches the next test; stops the server. */
    public void stop() throws Exception {
        // Waiting first keeps a running task from writing into the statics after they are reset;
        // waitFor fails the test if the tasks have not finished within its bound.
        waitFor(MainScreenRun::tasksDone);
        server.stop();
        resetStatics();
    }

    /**
     * Changes what the server answers: the file at this path of its sample data gets the text, or,
     * with null, the path becomes an empty folder (e.g. "tr1", then "tr1/2": a city without files).
     */
    public void serve(String path, String text) throws IOException {
        Path target = new File(server.root, path).toPath();
        // a linked folder on the way becomes a folder of links, so that the sample data stays as it is
        Path dir = server.root.toPath();
        // Example: the path tr1/2 gives the folder list tr1, while a top-level path such as
        // miasta5.tsv has a null parent, so the loop runs over nothing.
        Path folders = dir.relativize(target).getParent();
        for (Path folder : folders == null ? Collections.<Path>emptyList() : folders) {
            dir = dir.resolve(folder);
            // Each linked folder on the way becomes a real folder of links to its entries, so the
            // write below lands in the temporary tree and not in the sample file behind the link.
            // A deeper linked folder is unlinked on the next round, after its parent has become
            // real.
            if (Files.isSymbolicLink(dir)) {
                Path linked = Files.readSymbolicLink(dir);
                Files.delete(dir);
                Files.createDirectory(dir);
                try (DirectoryStream<Path> files = Files.newDirectoryStream(linked)) {
                    for (Path file : files) {
                        Files.createSymbolicLink(dir.resolve(file.getFileName()), file);
                    }
                }
            }
        }
        // Removes an existing link itself, not its target; a non-empty folder at the target path
        // would make this throw.
        Files.deleteIfExists(target);
        if (text == null) {
            Files.createDirectory(target);
        } else {
            Files.write(target, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The city list the server answers. */
    public String cityList() throws IOException {
        // Reads from the server's root, so the result reflects any change made through serve.
        return new String(Files.readAllBytes(new File(server.root, "miasta5.tsv").toPath()), StandardCharsets.UTF_8);
    }

    /** The app closed and started again in a new process: its files and settings stay. */
    public MainActivity relaunch() throws Exception {
        // The activity is destroyed first so that MainActivity finishes its teardown before the
        // statics are cleared to their fresh-process values.
        controller.pause().stop().destroy();
        resetStatics();
        return launch();
    }

    /** MainActivity launched as the launcher launches it; the consent screen is then asked for. */
    public MainActivity launch() {
        // The MAIN/LAUNCHER intent is what the launcher sends; setup takes the activity through
        // create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Answers the consent screen MainActivity started: its accept or refuse button. */
    public void answerConsent(boolean accept) {
        // the one asked for a result (the consent module may also have opened its board)
        ShadowActivity.IntentForResult request;
        // Passes over started activities whose request code is -1, the code recorded for an
        // activity started without asking for a result.
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request.requestCode == -1);
        Intent asked = request.intent;
        assertEquals(RodoActivity.class.getName(), asked.getComponent().getClassName());
        RodoActivity screen = Robolectric.buildActivity(RodoActivity.class, asked).setup().get();
        screen.findViewById(accept ? R.id.rodo_accept : R.id.rodo_refuse).performClick();
        // The result is delivered with the request's code through the activity result registry,
        // which hands it to the matching registered callback; queued work then runs.
        main.getActivityResultRegistry().dispatchResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** A first start: launched, consent accepted, the city list fetched and its new-city dialog closed. */
    public MainActivity started() {
        launch();
        answerConsent(true);
        // The city list fetch ends in a dialog; pressing its positive button closes it, and
        // chooseCity then waits for the chooser.
        press(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    /** A first start with the city picked, downloaded and loaded. */
    public MainActivity loaded(String city) {
        started();
        chooseCity(city);
        // Confirms the dialog that follows the pick, before waiting for the city to load.
        press(AlertDialog.BUTTON_POSITIVE);
        waitLoaded(city);
        return main;
    }

    /** Waits for the city chooser MainActivity starts and taps the city. */
    public void chooseCity(String city) {
        Intent intent = nextStarted(ChooseCityActivity.class);
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, intent).setup().get();
        // The city is matched by the chooser's own city objects, and list position i serves as
        // both position and id in the click.
        ListView list = chooser.cityList;
        for (int i = 0; i < list.getCount(); i++) {
            if (city.equals(chooser.cities.get(i).getName())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(city + " not listed");
    }

    /** Waits until the city is loaded: its name in the toolbar, and no task left to run. */
    public void waitLoaded(String city) {
        // Requiring that no tasks are left as well as the title keeps background work that is
        // still running or queued from reaching the calling test.
        waitFor(() -> tasksDone() && city.equals(String.valueOf(main.toolbar.getTitle())));
    }

    /** No background task (download, import, load, update check) running or waiting for the main thread. */
    public static boolean tasksDone() {
        // a task's result is posted to the main thread before it counts as run
        return tasksLeft.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The next activity started of the class (others, such as the consent module's board, are passed over). */
    public Intent nextStarted(Class<? extends Activity> type) {
        return nextStarted(intent -> intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName()));
    }

    public Intent nextStarted(Predicate<Intent> wanted) {
        // The one-element array lets the lambda hand out the intent it polled. Each poll removes
        // one started intent, so non-matching intents are used up and no later call sees them.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(main).getNextStartedActivity();
            return next[0] != null && wanted.test(next[0]);
        });
        return next[0];
    }

    /** Waits for a dialog (not a progress dialog) and presses its button. */
    public void press(int which) {
        Dialog dialog = dialog();
        // The app may show either an AppCompat or a framework alert dialog; the cast follows the
        // kind found, and any other dialog class throws ClassCastException.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    /** The dialog in front once the tasks have finished. */
    public Dialog dialog() {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs are passed over, so the wait continues until a dialog that needs an
            // answer is in front.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the background tasks work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // The wait is 1000 rounds of idle, check and a 10 ms sleep, so at least 10 s plus the time
        // the idle calls take; the check runs after each idle so that results posted by tasks are
        // seen.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
