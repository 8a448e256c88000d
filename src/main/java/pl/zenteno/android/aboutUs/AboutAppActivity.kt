/*
 * Hosts AboutUsFragment, filled with this app's name and version, in the
 * about_us_fragment_container view. It answers the fragment's privacy link by starting
 * RodoActivity. showFragment posts the fragment transaction to the main thread instead of
 * committing it in place.
 */
package pl.zenteno.android.aboutUs

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jaltevik.DebugLog
import com.jaltevik.PrivacyPolicyCallback
import com.jaltevik.R
import pl.obsalix.rodo.RodoActivity
import pl.zenteno.android.aboutUs.connector.AboutUsOptions
import pl.zenteno.android.aboutUs.connector.CompanyKeywords
import pl.zenteno.android.aboutUs.ui.AboutUsFragment

/**
 * The app's about screen (the main screen's drawer opens it); the privacy link opens the consent
 * screen.
 */
class AboutAppActivity : AppCompatActivity(), PrivacyPolicyCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // This app's name and version, with empty text parts, so those spots in the formatted
        // strings render as nothing. CompanyKeywords() relies on its default values.
        val info = packageManager.getPackageInfo(packageName, 0)
        // A null versionName is sent as an empty string.
        showFragment(supportFragmentManager, AboutUsFragment.newInstance(AboutUsOptions(getString(R.string.app_name), info.versionName ?: "", info.versionCode, false,false, "", ""), CompanyKeywords()), R.id.about_us_fragment_container)
    }

    override fun onPrivacyPolicyClicked() {
        // The screen is started plainly, not for a result, and without a board extra. RodoActivity
        // therefore falls back to DynamicDataManager's board, and its answer does not come back
        // here.
        startActivity(Intent(this, RodoActivity::class.java))
    }

    fun showFragment(fragmentManager: FragmentManager, fragment: Fragment, @IdRes containerViewId: Int) {
        // The transaction is posted to the main looper, so it commits after onCreate returns. If
        // the commit throws, for example because state was already saved, the error is only logged
        // and no fragment is shown.
        Handler(Looper.getMainLooper()).post {
            // An exception thrown inside the posted runnable would otherwise reach the main looper
            // and end the app, so it is caught here.
            try {
                val transaction = fragmentManager.beginTransaction()
                transaction.replace(containerViewId, fragment)
                transaction.commit()
            } catch (e: Exception){
                DebugLog.log(
                    "AboutUsConnector->",
                    "replaceFragmentInActivity error: $e"
                )
            }
        }
    }
}
