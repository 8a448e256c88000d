/*
 * Polls a remote message endpoint with RxJava: the first register call starts an interval that
 * fires at once and then every 3600 seconds, making one request per tick. A successful response is
 * stored in BoardPref and pushed to every active listener if its version is above the accepted id.
 * An error ends the stream, and a new interval is started whose first tick is delayed by 3600
 * seconds. register must run before loadKeywords or any request, because both read its lateinit
 * fields.
 */
package pl.obsalix.rodo.dynamic

import android.util.Log
import com.jaltevik.ApiProvider
import com.jaltevik.BoardListener
import com.jaltevik.DynamicApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import pl.obsalix.rodo.RodoAppConnector
import pl.obsalix.rodo.RodoAppConnector.RodoClient
import pl.obsalix.rodo.dynamic.pref.BoardPref
import java.util.concurrent.TimeUnit

internal object DynamicDataManager {
    /**
     * Receives updates; setListenersActive moves these to pendingListeners while inactive and back
     * on reactivation.
     */
    private val listeners: MutableList<BoardListener> = mutableListOf()
    private val pendingListeners = mutableListOf<BoardListener>()
    private lateinit var parentAppPackageName: String
    private lateinit var rodoClient: RodoClient

    /**
     * Assigned by each scheduleRetrieve; register checks only whether it was ever set, so polling
     * starts once.
     */
    private lateinit var retrieveSubscription: Disposable

    /**
     * notifyIfNewer uses a strict greater-than, so accepting version 5 suppresses later messages
     * of version 5 but not version 6.
     */
    internal fun saveBoardData(boardData: BoardData) {
        BoardPref.acceptedId = boardData.version
    }

    /**
     * Null until a response has been stored.
     */
    internal fun loadBoardData() = BoardPref.messageData?.toBoardData()

    private fun doOnError(e: Throwable) {
        Log.d(DynamicDataManager::class.java.simpleName, "dynamic message error: $e")
        // onError has already ended the old interval, so a new one starts, with a one-hour first
        // delay instead of zero.
        scheduleRetrieve(3600)
    }

    private fun doOnSuccess(messageData: DynamicMessageData) {
        // Stored before notifying so setListenersActive can replay it later.
        BoardPref.storeMessageData(messageData)
        notifyIfNewer(messageData)
    }

    internal fun loadKeywords(): KeywordsData {
        return BoardPref.getKeywordsOrDefault(rodoClient.defaultKeywordsData)
    }

    private fun createRequest(): Single<DynamicMessageData> {
        val dynamicService = ApiProvider.getClient().create(DynamicApi::class.java)
        // Falls back to "pl" when no locale is available.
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            dynamicService.getDynamic(lang, "2.0.4", parentAppPackageName).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    internal fun register(
        dynamicBoardListener: BoardListener,
        parentAppPackageName: String,
        rodoClient: RodoClient
    ) {
        // Each call overwrites the package name and client that every later request uses. The
        // first call starts retrieval with no delay, once the fields it reads are set.
        listeners.add(dynamicBoardListener)
        this.parentAppPackageName = parentAppPackageName
        this.rodoClient = rodoClient
        if (!::retrieveSubscription.isInitialized) startRetrieving()
    }

    private fun notifyIfNewer(messageData: DynamicMessageData) {
        val boardData = messageData.toBoardData()
        if (boardData.version > BoardPref.acceptedId) {
            listeners.forEach { it.update(boardData) }
        }
    }

    internal fun setListenersActive(listenersActive: Boolean) {
        if (listenersActive) {
            // Pending listeners rejoin, then the stored message is replayed so updates missed
            // while inactive still reach them.
            listeners.addAll(pendingListeners)
            pendingListeners.clear()

            BoardPref.messageData?.let { notifyIfNewer(it) }
        } else {
            // A listener registered while inactive goes straight into listeners, not here.
            pendingListeners.addAll(listeners)
            listeners.clear()
        }
    }

    private fun scheduleRetrieve(delayInSecs: Long) {
        // First tick comes after delayInSecs, then one every 3600 seconds; flatMapSingle issues
        // one request per tick, and results are delivered on the main thread.
        retrieveSubscription = Observable
            .interval(delayInSecs, 3600, TimeUnit.SECONDS)
            .flatMapSingle { createRequest() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::doOnSuccess, this::doOnError)
    }

    /**
     * A zero delay makes the first request fire immediately.
     */
    private fun startRetrieving() = scheduleRetrieve(0)
}
