/*
 * Connects the app to the consent module. startRodoActivityForResult must run first, because it
 * stores the application context that boardListener, getDFPKeyword and getLocale read. It also
 * registers boardListener with DynamicDataManager, so a newer board then starts RodoActivity with
 * that board. dynamicBoardAppReadiness passes the app's readiness on to DynamicDataManager.
 */
package pl.obsalix.rodo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Pair
import androidx.activity.result.ActivityResultLauncher
import com.jaltevik.BoardListener
import java.util.Locale
import pl.obsalix.rodo.dynamic.BoardData
import pl.obsalix.rodo.dynamic.DynamicDataManager
import pl.obsalix.rodo.dynamic.KeywordsData

/**
 * The app's way into the consent module: the consent screen, the dynamic board and the stored
 * consent as an ad keyword.
 */
object RodoAppConnector {
    /**
     * Using getDFPKeyword or getLocale before startRodoActivityForResult has set this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private var registered = false

    /**
     * A newer board opens the consent screen showing it.
     */
    private val boardListener = object : BoardListener {
        override fun update(boardData: BoardData) {
            // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start the screen from it. The board travels as the EXTRA_BOARD extra, which
            // RodoActivity reads first.
            appContext.startActivity(
                Intent(appContext, RodoActivity::class.java)
                    .putExtra(RodoActivity.EXTRA_BOARD, boardData)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Registers for the dynamic board once, and starts the consent screen through the launcher
     * when no accepted choice is stored. Returns whether it did; the caller then waits for the
     * screen's result.
     */
    @JvmStatic
    fun startRodoActivityForResult(activity: Activity, launcher: ActivityResultLauncher<Intent>): Boolean {
        appContext = activity.applicationContext
        // The flag makes only the first call register the listener, however many times this runs.
        if (!registered) {
            registered = true
            DynamicDataManager.register(boardListener, activity.packageName, RodoClient.OBSALIX)
        }
        // Once the user has accepted, the screen is not shown again. A refusal leaves the flag
        // unset, so the next call launches the screen again.
        if (RodoPreferenceManager.getInstance(activity).isAcceptClicked) {
            return false
        }
        launcher.launch(Intent(activity, RodoActivity::class.java))
        return true
    }

    /**
     * The app is (or is no longer) in front and able to show a board.
     */
    fun dynamicBoardAppReadiness(ready: Boolean) = DynamicDataManager.setListenersActive(ready)

    /**
     * The ad targeting pair for the stored consent.
     */
    fun getDFPKeyword(): Pair<String, String> =
        Pair("rodo", RodoPreferenceManager.getInstance(appContext).consentCode)

    /**
     * The board's language: the device's when the language is to be adjusted, otherwise null.
     */
    fun getLocale(): String? =
        if (RodoPreferenceManager.getInstance(appContext).shouldAdjustLang()) Locale.getDefault().language else null

    enum class RodoState {
        PARTNERS_ANALYTICS,
        INT_PARTNERS_ANALYTICS_PROFILING,
        INT_PARTNERS_ANALYTICS_PROFILING_ASSISTANT,
        INT_PARTNERS_ANALYTICS,
        ANALYTICS,
        POCZTA_INT
    }

    /**
     * Whose board is fetched: a client with a path chunk has its own board path.
     */
    enum class RodoClient(private val pathChunk: String?, val defaultKeywordsData: KeywordsData) {
        OBSALIX(
            null,
            KeywordsData("Example Studio Sp. z o.o.", "ul. Przykładowa 1, 00-001 Miasto", "0000000000", "000-000-00-00")
        );

        fun getPathChunk(): String? = pathChunk
    }
}
