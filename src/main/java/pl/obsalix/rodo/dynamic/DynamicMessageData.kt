/*
 * Wraps a response's status, code and Data payload; toBoardData keeps version, url and timestamp
 * and drops status, code and keywords.
 */
package pl.obsalix.rodo.dynamic

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class DynamicMessageData(
        @SerializedName("status")
        val status: String,
        @SerializedName("code")
        val code: Int,
        @SerializedName("data")
        val data: Data
) : Parcelable {
    fun toBoardData(): BoardData {
        return BoardData(version = data.version, url = data.url, timestamp = data.timestamp)
    }
}
