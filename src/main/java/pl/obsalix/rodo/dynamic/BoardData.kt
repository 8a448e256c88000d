/*
 * Carries one message's version, URL and timestamp; DynamicDataManager notifies listeners only
 * when version exceeds the accepted id.
 */
package pl.obsalix.rodo.dynamic

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoardData(
        @SerializedName("version")
        val version: Int,
        @SerializedName("url")
        val url: String,
        @SerializedName("timestamp")
        val timestamp: Long
) : Parcelable
