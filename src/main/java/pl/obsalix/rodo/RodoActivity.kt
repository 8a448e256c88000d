/*
 * Shows the consent choices and records the user's answer in RodoPreferenceManager. onCreate picks
 * the board from the launching intent or from DynamicDataManager, restores the three stored
 * choices into checkboxes and wires the two buttons. Both buttons finish through answer, which
 * also saves the board.
 */
package pl.obsalix.rodo

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.jaltevik.R
import pl.obsalix.rodo.dynamic.BoardData
import pl.obsalix.rodo.dynamic.DynamicDataManager

/**
 * The consent screen: the board (or the plain consent text), the choices and two answers.
 * Accepting stores the choices shown and gives RESULT_OK; refusing stores every choice off and
 * gives RESULT_CANCELED. Either answer settles the board shown.
 */
class RodoActivity : AppCompatActivity() {
    private lateinit var prefs: RodoPreferenceManager
    private var board: BoardData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rodo)
        prefs = RodoPreferenceManager.getInstance(this)
        // A board passed by RodoAppConnector's listener wins. Without one, loadBoardData is asked,
        // and if that also gives null the plain text view stays visible.
        board = intent.getParcelableExtra(EXTRA_BOARD) ?: DynamicDataManager.loadBoardData()
        board?.let {
            findViewById<View>(R.id.rodo_text).visibility = View.GONE
            findViewById<WebView>(R.id.rodo_board).apply {
                visibility = View.VISIBLE
                loadUrl(it.url)
            }
        }
        val first = bind(R.id.rodo_first, prefs.isFirstChecked)
        val second = bind(R.id.rodo_second, prefs.isSecondChecked)
        val third = bind(R.id.rodo_third, prefs.isThirdChecked)
        findViewById<View>(R.id.rodo_accept).setOnClickListener {
            prefs.setFirstChecked(first.isChecked)
            prefs.setSecondChecked(second.isChecked)
            prefs.setThirdChecked(third.isChecked)
            // RodoAppConnector checks markAcceptClicked to skip this screen on later starts.
            // Refusing never sets it, so a later startRodoActivityForResult launches the screen
            // again.
            prefs.markAcceptClicked()
            answer(RESULT_OK)
        }
        findViewById<View>(R.id.rodo_refuse).setOnClickListener {
            prefs.setFirstChecked(false)
            prefs.setSecondChecked(false)
            prefs.setThirdChecked(false)
            prefs.markCheckboxChanged()
            answer(RESULT_CANCELED)
        }
    }

    /**
     * While this screen is in front, a newer board waits for the app to be ready again.
     */
    override fun onResume() {
        super.onResume()
        RodoAppConnector.dynamicBoardAppReadiness(false)
    }

    private fun bind(id: Int, checked: Boolean) = findViewById<CheckBox>(id).apply {
        // The stored state is set before the listener is attached, so restoring it does not count
        // as a change. Only the user's toggles call markCheckboxChanged.
        isChecked = checked
        setOnCheckedChangeListener { _, _ -> prefs.markCheckboxChanged() }
    }

    /**
     * Leaving with Back skips this method. The activity then ends with the default RESULT_CANCELED
     * and the board is not saved.
     */
    private fun answer(result: Int) {
        board?.let { DynamicDataManager.saveBoardData(it) }
        setResult(result)
        finish()
    }

    companion object {
        const val EXTRA_BOARD = "board"
    }
}
