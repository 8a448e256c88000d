/*
 * Keeps the latest dynamic message data, serialized with Gson, and an accepted integer id in
 * Kotpref preferences. storeMessageData writes the data, and messageData or getKeywordsOrDefault
 * read it back.
 */
package pl.obsalix.rodo.dynamic.pref

import android.util.Log
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.gsonpref.gson
import com.chibatching.kotpref.gsonpref.gsonNullablePref
import com.google.gson.Gson
import pl.obsalix.rodo.dynamic.DynamicMessageData
import pl.obsalix.rodo.dynamic.KeywordsData

internal object BoardPref : KotprefModel() {

    init {
        // Runs when the object initializes, so the Gson-backed property has a serializer before
        // its first read or write.
        Kotpref.gson = Gson()
    }

    var prefDynamicMessageData by gsonNullablePref<DynamicMessageData>(
        key = "sDynamicMessageData"
    )

    var prefBoardDataAcceptedId by intPref(
        default = 0,
        key = "sDynamicBoardDataAcceptedId"
    )

    val messageData get() = prefDynamicMessageData?.copy()

    /**
     * Falls back to default when nothing is stored or when data or keywords is null.
     */
    fun getKeywordsOrDefault(default: KeywordsData) =
        prefDynamicMessageData?.data?.keywords ?: default

    var acceptedId: Int
        get() = prefBoardDataAcceptedId
        set(value) {
            prefBoardDataAcceptedId = value
        }

    fun storeMessageData(messageData: DynamicMessageData) {
        Log.d(BoardPref::class.java.simpleName, "dynamic message data: $messageData")
        prefDynamicMessageData = messageData
    }
}
