/*
 * Maps the JSON fields msgVersion, msgUrl, msgTimestamp and a keywords object; toBoardData copies
 * only the first three into BoardData.
 */
package pl.obsalix.rodo.dynamic

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Data(
        @SerializedName("msgVersion")
        val version: Int,
        @SerializedName("msgUrl")
        val url: String,
        @SerializedName("msgTimestamp")
        val timestamp: Long,
        @SerializedName("keywords")
        val keywords: KeywordsData
) : Parcelable
