package pl.obsalix.rodo.dynamic

import android.util.Log
import com.jaltevik.ApiProvider
import com.jaltevik.BoardListener
import com.jaltevik.DynamicApi
import com.jaltevik.l91
import com.jaltevik.n4
import com.jaltevik.nu1
import com.jaltevik.qy1
import com.jaltevik.tx
import pl.obsalix.rodo.RodoAppConnector
import pl.obsalix.rodo.RodoAppConnector.RodoClient
import pl.obsalix.rodo.dynamic.pref.BoardPref
import java.util.concurrent.TimeUnit

/**
 * All state is process-wide. register must run before createRequest or loadKeywords, since both
 * read the lateinit client.
 */
internal object DynamicDataManager {
    private val listeners: MutableList<BoardListener> = mutableListOf()
    private val pendingListeners = mutableListOf<BoardListener>()
    private lateinit var parentAppPackageName: String
    private lateinit var rodoClient: RodoClient

    private lateinit var retrieveSubscription: tx

    /**
     * First access to the object starts retrieval with no delay.
     */
    init {
        startRetrieving()
    }

    /**
     * Marks this version as accepted, so notifyIfNewer stays silent until a higher version
     * arrives.
     */
    internal fun saveBoardData(boardData: BoardData) {
        BoardPref.acceptedId = boardData.version
    }

    internal fun loadBoardData() = BoardPref.getMessageData()?.toBoardData()

    private fun doOnError(e: Throwable) {
        Log.d(DynamicDataManager::class.java.simpleName, "dynamic message error: $e")
        // After an error, retrieval is scheduled again with a 3600-second delay.
        scheduleRetrieve(3600)
    }

    private fun doOnSuccess(messageData: DynamicMessageData) {
        // The response is stored before notifying, so listeners reactivated later can replay it.
        BoardPref.setMessageData(messageData)
        notifyIfNewer(messageData)
    }

    internal fun loadKeywords(): KeywordsData {
        return BoardPref.getKeywordsOrDefault(rodoClient.defaultKeywordsData)
    }

    private fun createRequest(): qy1<DynamicMessageData> {
        val dynamicService = ApiProvider.getClient().b(DynamicApi::class.java)
        val lang = RodoAppConnector.getLocale() ?: "pl"
        val pathChunk = rodoClient.getPathChunk()
        // A request by path is returned without scheduler setup; only the fallback request gets it
        return if (pathChunk != null) {
            dynamicService.getDynamicByPath(
                pathChunk,
                lang,
                "2.0.4",
                parentAppPackageName
            ) ?: dynamicService.getDynamic(lang, "2.0.4", parentAppPackageName)
                .l(nu1.b())
                .h(n4.a())
        } else {
            dynamicService.getDynamic(lang, "2.0.4", parentAppPackageName).l(nu1.b())
                .h(n4.a())
        }
    }

    internal fun register(
        dynamicBoardListener: BoardListener,
        parentAppPackageName: String,
        rodoClient: RodoClient
    ) {
        // Each call overwrites the package name and client that every later request uses.
        listeners.add(dynamicBoardListener)
        this.parentAppPackageName = parentAppPackageName
        this.rodoClient = rodoClient
    }

    private fun notifyIfNewer(messageData: DynamicMessageData) {
        val boardData = messageData.toBoardData()
        // The check is strictly greater, so an equal version was already accepted and is not shown
        // again.
        if (boardData.version > BoardPref.getAcceptedIdOrDefault()) {
            listeners.forEach { it.update(boardData) }
        }
    }

    internal fun setListenersActive(listenersActive: Boolean) {
        if (listenersActive) {
            listeners.addAll(pendingListeners)
            pendingListeners.clear()

            // Replays the stored message so listeners held while inactive catch up.
            BoardPref.getMessageData()?.let { notifyIfNewer(it) }
        } else {
            pendingListeners.addAll(listeners)
            listeners.clear()
        }
    }

    private fun scheduleRetrieve(delayInSecs: Long) {
        retrieveSubscription = l91
            .l(delayInSecs, 3600, TimeUnit.SECONDS)
            .h { createRequest() }
            .w(nu1.b())
            .p(n4.a())
            .t(this::doOnSuccess, this::doOnError)
    }

    private fun startRetrieving() = scheduleRetrieve(0)
}
