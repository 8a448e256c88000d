/*
 * Shows an about screen built from AboutUsOptions and CompanyKeywords, which newInstance puts into
 * the fragment arguments and the fragment reads back lazily. onAttach reads the options first, may
 * force a Polish locale, and keeps the host as a PrivacyPolicyCallback when the host implements
 * one. onCreateView inflates a themed layout, binds the views, wires click handlers and fills the
 * texts with formatted strings. The click handlers open email choosers or a regulations link, or
 * forward privacy-policy clicks to the host callback, which onDetach clears.
 */
package pl.zenteno.android.aboutUs.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import com.jaltevik.PrivacyPolicyCallback
import com.jaltevik.R
import java.util.Locale
import pl.zenteno.android.aboutUs.connector.AboutUsOptions
import pl.zenteno.android.aboutUs.connector.CompanyKeywords

class AboutUsFragment : Fragment() {

    lateinit var supportMailView: TextView
    lateinit var biuroMailView: TextView
    lateinit var contactMailView: TextView
    lateinit var  appVersionNameView: TextView
    lateinit var appVersionCodeView: TextView
    lateinit var privacyLinkView: TextView
    lateinit var regulationsLinkView: TextView
    lateinit var logoView: ImageView
    lateinit var aboutAppView: TextView
    lateinit var advertisingView: TextView
    lateinit var legalIssuesView: TextView

    /**
     * Resolved on first access and then cached. Throws IllegalStateException when the argument is
     * missing, which surfaces in onAttach for options and in onCreateView for keywords.
     */
    private val optionsLazy = lazy { arguments?.getParcelable<AboutUsOptions>(OPTIONS) ?: throw IllegalStateException("Intent Argument $OPTIONS is missing") }
    private val keywordsLazy = lazy { arguments?.getParcelable<CompanyKeywords>(KEYWORDS) ?: throw IllegalStateException("Intent Argument $KEYWORDS is missing") }
    val options get() = optionsLazy.value
    val keywords get() = keywordsLazy.value

    /**
     * Holds the host only between onAttach and onDetach. It stays null when the host does not
     * implement PrivacyPolicyCallback, so privacy clicks then do nothing.
     */
    var callbacks: PrivacyPolicyCallback? = null

    private fun setClickListeners() {
        supportMailView.setOnClickListener { this.onSupportMailClick() }
        biuroMailView.setOnClickListener { this.onBiuroMailClick() }
        regulationsLinkView.setOnClickListener { this.onRegulationsClick() }
        privacyLinkView.setOnClickListener { this.onPrivacyClick() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Single-language apps get Polish as the JVM default locale and in the resource
        // configuration, so the strings below resolve in Polish whatever the device language is.
        if (!options.isMultilanguage) {
            val locale = Locale("pl")
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            context.resources?.updateConfiguration(config, context.resources?.displayMetrics)
        }
        if (context is PrivacyPolicyCallback) callbacks = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Layers an alert-dialog theme over the activity, so the inflated layout is styled by that
        // theme.
        val localInflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.AlertDialog_AppCompat))
        val fragmentView = localInflater.inflate(R.layout.fragment_about_us, container, false)
        aboutAppView = fragmentView.findViewById<TextView>(R.id.about_app)
        advertisingView = fragmentView.findViewById<TextView>(R.id.advertising)
        contactMailView = fragmentView.findViewById<TextView>(R.id.contact_mail)
        legalIssuesView = fragmentView.findViewById<TextView>(R.id.legal_issues)
        supportMailView = fragmentView.findViewById<TextView>(R.id.support_mail)
        biuroMailView = fragmentView.findViewById<TextView>(R.id.biuro_mail)
        regulationsLinkView = fragmentView.findViewById<TextView>(R.id.regulations_link)
        privacyLinkView = fragmentView.findViewById<TextView>(R.id.privacy_link)
        logoView = fragmentView.findViewById<ImageView>(R.id.logo)
        appVersionNameView = fragmentView.findViewById<TextView>(R.id.app_version_name_value)
        appVersionCodeView = fragmentView.findViewById<TextView>(R.id.app_version_code_value)
        // Must run after every lateinit view is assigned, because reading an unassigned one throws
        // UninitializedPropertyAccessException.
        setClickListeners()
        if (options.logoWhite) logoView.setImageResource(R.drawable.zenteno_logo_white)
        // The arguments fill the format placeholders in order: app name, company name, then the
        // third content part.
        aboutAppView.text = getString(R.string.aboutUs_about_app_content, options.appName, keywords.companyName, options.content_part3)
        advertisingView.text = getString(R.string.aboutUs_advertising_content, options.appName)
        contactMailView.text = getString(R.string.aboutUs_contact_mail_title, options.appName)
        // companyName is passed as both the first and second format arguments, and the second
        // legal fragment comes third.
        legalIssuesView.text = getString(
            R.string.aboutUs_legal_issues_content,
            keywords.companyName,
            keywords.companyName,
            options.legal_issues_content_part2
        )
        appVersionNameView.text = options.appVersionName
        appVersionCodeView.text = options.appVersionCode.toString()
        return fragmentView
    }

    private fun onSupportMailClick() {
        // The body lists device brand and model, Android release, app name and version, then ends
        // with a line of asterisks. For example, version name 2.1 and code 21 give "2.1(21)".
        val mailBody = getString(R.string.aboutUs_email_content_message) + "\n\n" +
                getString(R.string.aboutUs_mobile_device_title) + " " + Build.BRAND + " " + Build.MODEL + "\n" +
                getString(R.string.aboutUs_android_version_title) + " " + Build.VERSION.RELEASE + "\n" +
                getString(R.string.aboutUs_app_name_title) + " " + options.appName + "\n" +
                getString(R.string.aboutUs_app_version_title) + " " + options.appVersionName + "(" + options.appVersionCode + ")\n" +
                "*****************"
        // The rfc822 MIME type targets email apps, and the chooser opens with recipient, subject
        // and body already filled in.
        ShareCompat.IntentBuilder(requireActivity())
            .setType("message/rfc822")
            .addEmailTo("support@studio.example")
            .setSubject(options.appName)
            .setText(mailBody)
            .setChooserTitle(getString(R.string.aboutUs_send_email_title))
            .startChooser()
    }

    private fun onBiuroMailClick() {
        // ACTION_SENDTO with a mailto URI matches email handlers and carries only the address,
        // with no subject or body.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SENDTO).apply { data = Uri.fromParts("mailto", "biuro@studio.example", null) },
                getString(R.string.aboutUs_send_email_title)
            )
        )
    }

    private fun onRegulationsClick() {
        startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(getString(R.string.aboutUs_regulations_link_intent)) })
    }

    private fun onPrivacyClick() {
        callbacks?.onPrivacyPolicyClicked()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the fragment keeps no detached activity.
        callbacks = null
    }

    companion object Factory {
        private const val OPTIONS = "OPTIONS"
        private const val KEYWORDS = "KEYWORDS"

        /**
         * Stores both parcelables under the keys that the lazy properties read, so a fragment
         * built without this throws on attach.
         */
        fun newInstance(option: AboutUsOptions, companyKeywords: CompanyKeywords): AboutUsFragment {
            return AboutUsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(OPTIONS, option)
                    putParcelable(KEYWORDS, companyKeywords)
                }
            }
        }
    }
}
