/*
 * Parcelable app details and text fragments that AboutUsFragment reads from its arguments to fill
 * its about screen.
 */
package pl.zenteno.android.aboutUs.connector

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize data class AboutUsOptions(
    val appName: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val isMultilanguage: Boolean,
    val logoWhite: Boolean,
    val content_part3: String,
    val legal_issues_content_part2: String
) : Parcelable
