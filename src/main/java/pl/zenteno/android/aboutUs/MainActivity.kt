package pl.zenteno.android.aboutUs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jaltevik.AboutUsFragmentProvider
import com.jaltevik.DebugLogger
import com.jaltevik.R
import pl.zenteno.android.aboutUs.connector.AboutUsOptions
import pl.zenteno.android.aboutUs.connector.CompanyKeywords

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // Sample options with empty text parts, so those spots in the formatted strings render as
        // nothing. CompanyKeywords() relies on its default values.
        showFragment(supportFragmentManager, AboutUsFragmentProvider.newFragment(AboutUsOptions("Test App", "app version name", 1000000, false,false, "", ""), CompanyKeywords()), R.id.about_us_fragment_container)
    }

    fun showFragment(fragmentManager: FragmentManager, fragment: Fragment, @IdRes containerViewId: Int) {
        // The transaction is posted to the main looper, so it commits after onCreate returns. If
        // the commit throws, for example because state was already saved, the error is only logged
        // and no fragment is shown.
        Handler(Looper.getMainLooper()).post {
            try {
                val transaction = fragmentManager.beginTransaction()
                transaction.replace(containerViewId, fragment)
                transaction.commit()
            } catch (e: Exception){
                DebugLogger.log(
                    "AboutUsConnector->",
                    "replaceFragmentInActivity error: $e"
                )
            }
        }
    }
}
