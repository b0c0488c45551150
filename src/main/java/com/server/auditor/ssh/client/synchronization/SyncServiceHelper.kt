package com.server.auditor.ssh.client.synchronization

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.server.auditor.ssh.client.interactors.HistorySyncProcessInteractor
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import connection.ConnectionRepository
import di.AdaptersProvider
import di.AppModule
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the sync steps off the main thread against the server. Each step's result code and Bundle
 * (its "bundle_action" names the step) reach every listener on the main looper; code -1 is a
 * network failure.
 */
class SyncServiceHelper(private val adaptersProvider: AdaptersProvider) {
    private val listeners = CopyOnWriteArrayList<SyncCallbackResultReceiver>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + AppModule.getIoDispatcher())

    fun addListener(listener: SyncCallbackResultReceiver) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: SyncCallbackResultReceiver) {
        listeners.remove(listener)
    }

    /** The full sync's history step; its result goes under "HISTORY_SYNC_RESULT_CODE". */
    fun startFullSync() = runStep("action_full_sync") { bundle ->
        val result = HistorySyncProcessInteractor(
            AppModule.getApiClientFactory().createAuthenticatedRestApiClient(),
            ConnectionRepository.instance()
        ).syncHistory()
        bundle.putParcelable("HISTORY_SYNC_RESULT_CODE", result)
        result.code
    }

    /** Runs a step off the main thread; the step fills the bundle and returns the result code. */
    private fun runStep(action: String, step: suspend (Bundle) -> Int) {
        scope.launch {
            val bundle = Bundle()
            bundle.putString("bundle_action", action)
            val code = try {
                step(bundle)
            } catch (e: IOException) {
                -1
            }
            mainHandler.post { listeners.forEach { it.onReceiveResult(code, bundle) } }
        }
    }
}
