/*
 * Drives the consent flow through Robolectric. The accept and refuse buttons of RodoActivity must
 * finish the screen with RESULT_OK or RESULT_CANCELED and store the answers in the
 * RodoPreferenceManager singleton, which is reset before every test. With nothing stored,
 * RodoAppConnector starts the consent screen. It then starts a board screen for a board fetched
 * from DataServer. Once that board is accepted, replaying it starts nothing more.
 */
package pl.obsalix.rodo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jaltevik.ApiProvider;
import com.jaltevik.R;
import com.jaltevik.stubs.DataServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import pl.obsalix.rodo.dynamic.BoardData;

@RunWith(RobolectricTestRunner.class)
public class RodoTest {

    @Before
    public void freshPreferences() {
        // the manager keeps the first test's context
        RodoPreferenceManager.instance = null;
    }

    /**
     * Brings the consent screen up with setup (create, start, resume), sets the second checkbox
     * and clicks the given button. The screen must then be finishing, and the returned activity
     * still holds its result code for the caller to check.
     */
    private static RodoActivity answer(int button, boolean checkSecond) {
        RodoActivity screen = Robolectric.buildActivity(RodoActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.rodo_second)).setChecked(checkSecond);
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void acceptingStoresTheChoicesShownAndGivesOk() {
        RodoActivity screen = answer(R.id.rodo_accept, true);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        RodoPreferenceManager prefs = RodoPreferenceManager.getInstance(screen);
        assertTrue(prefs.isAcceptClicked());
        assertTrue(prefs.isFirstChecked() && prefs.isSecondChecked() && prefs.isThirdChecked());
        // With all three boxes checked, the state with partners and analytics gives each of mi, mp
        // and an as 1.
        assertEquals("mi=1&mp=1&an=1", prefs.getQueryString(RodoAppConnector.RodoState.INT_PARTNERS_ANALYTICS));

        // the state with the voice assistant asks for that consent too
        prefs.setProfilingChecked(true);
        prefs.setVoiceAssistantChecked(false);
        assertTrue(prefs.hasConsent(RodoAppConnector.RodoState.INT_PARTNERS_ANALYTICS_PROFILING));
        // Profiling is given but the voice assistant is not, so only the state that also needs the
        // assistant is refused.
        assertFalse(prefs.hasConsent(RodoAppConnector.RodoState.INT_PARTNERS_ANALYTICS_PROFILING_ASSISTANT));
    }

    @Test
    public void refusingStoresNoConsentAndGivesCanceled() {
        RodoActivity screen = answer(R.id.rodo_refuse, true);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        RodoPreferenceManager prefs = RodoPreferenceManager.getInstance(screen);
        assertFalse(prefs.isAcceptClicked());
        // Refusing gives 0 for every flag even though the second box was checked, so the boxes
        // count only on accept.
        assertEquals("mi=0&mp=0&an=0", prefs.getQueryString(RodoAppConnector.RodoState.INT_PARTNERS_ANALYTICS));
        assertEquals("4", prefs.getConsentCode());
    }

    @Test
    public void aNewBoardFromTheServiceReachesTheListenerOnce() throws Exception {
        // The server serves the board from stubs/dataserver. pointApp then sets
        // ApiProvider.baseUrl to its /rodo/ address, which is read into base below.
        DataServer server = DataServer.start(new File("stubs/dataserver"));
        try {
            server.pointApp();
            String base = ApiProvider.baseUrl;
            // registerForActivityResult runs after create and before start, because
            // ComponentActivity refuses new registrations once it is started.
            ActivityController<ComponentActivity> host = Robolectric.buildActivity(ComponentActivity.class).create();
            ActivityResultLauncher<Intent> launcher = host.get().registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> { });
            host.start().resume();

            // nothing stored yet: the consent screen is started and the caller told to wait
            assertTrue(RodoAppConnector.startRodoActivityForResult(host.get(), launcher));
            assertEquals(RodoActivity.class.getName(),
                    nextStartedActivity().getComponent().getClassName());

            // The board is fetched from the server on another thread, so this call polls. The
            // second started activity is the board screen, carrying the fetched BoardData, which
            // is version 3 in the sample data.
            Intent boardScreen = nextStartedActivity();
            BoardData board = boardScreen.getParcelableExtra(RodoActivity.EXTRA_BOARD);
            assertEquals(3, board.getVersion());
            RodoActivity screen = Robolectric.buildActivity(RodoActivity.class, boardScreen).setup().get();
            // The server rewrites the board's relative msgUrl against its /rodo/ base, so the
            // WebView loads base plus plansza/pl.html.
            assertEquals(base + "plansza/pl.html", shadowOf((WebView) screen.findViewById(R.id.rodo_board)).getLastLoadedUrl());
            screen.findViewById(R.id.rodo_accept).performClick();

            // back in the app: the stored board is replayed, but this version was answered
            RodoAppConnector.INSTANCE.dynamicBoardAppReadiness(true);
            shadowOf(getMainLooper()).idle();
            // Null means no further screen was started, so an answered board version is not shown
            // again.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s). Each round idles the main looper so that
     * posted starts run, then takes the next started activity.
     */
    private static Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        fail("no activity started");
        // fail always throws; this return only completes the method.
        return null;
    }
}
