/*
 * Holds the four company strings from the JSON keywords object; loadKeywords passes the client's
 * defaultKeywordsData to BoardPref as the default.
 */
package pl.obsalix.rodo.dynamic

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class KeywordsData(
        @SerializedName("companyName")
        val companyName: String,
        @SerializedName("companyAddress")
        val companyAddress: String,
        @SerializedName("companyKrs")
        val companyKrs: String,
        @SerializedName("companyNip")
        val companyNip: String
) : Parcelable
