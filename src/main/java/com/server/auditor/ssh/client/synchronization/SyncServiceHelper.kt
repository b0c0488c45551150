/*
 * Each public method starts one server step as a coroutine on the IO dispatcher and returns at
 * once, so callers learn the outcome only through registered listeners. runApiStep first builds an
 * authenticated client, and runStep turns whatever the step returns into a code and Bundle that it
 * posts to the main thread. Several steps can run at the same time, and their results arrive in
 * the order the steps finish, each tagged with its action string.
 */
package com.server.auditor.ssh.client.synchronization

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import apikey.ApiKeyPersister
import cipher.CipherV1
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.interactors.HistorySyncProcessInteractor
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.EntityChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import connection.ConnectionRepository
import di.AdaptersProvider
import di.AppModule
import encryption.PasswordEncoder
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
    /**
     * Copy-on-write lets the main thread iterate while other threads add or remove listeners, and
     * a listener that removes itself during a callback does not disturb the iteration already
     * under way.
     */
    private val listeners = CopyOnWriteArrayList<SyncCallbackResultReceiver>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed step from cancelling the scope, so later steps still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppModule.getIoDispatcher())

    fun addListener(listener: SyncCallbackResultReceiver) {
        // addIfAbsent stops a listener that is added twice from receiving every result twice.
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
        // The parcelable result travels in the bundle, and its code also becomes the step's result
        // code.
        bundle.putParcelable("HISTORY_SYNC_RESULT_CODE", result)
        result.code
    }

    /**
     * Retrofit gives a body only for a 2xx response, so the API key is saved only on success,
     * while the code goes back in every case.
     */
    fun regenerateCryptoSpec() = runApiStep("action_regenerate_crypto_specs") { api, _ ->
        api.regenerateCryptoSpec().also { it.body()?.let(::saveApiKey) }.code()
    }

    fun startChangePassword(model: ChangePasswordModel) = runApiStep("action_change_password") { api, bundle ->
        val response = api.changePassword(model)
        // Retry-After is read as whole seconds; for example "30" puts 30 under throttling_seconds.
        response.headers()["Retry-After"]?.let { bundle.putInt("throttling_seconds", it.toInt()) }
        // string() consumes the error body, and its raw text goes to listeners unparsed.
        response.errorBody()?.let { bundle.putString("bundle_error_body", it.string()) }
        response.code()
    }

    fun authDevicePassword(
        oldPassword: ByteArray?, newPassword: ByteArray?, publicKey: String, keyVersion: String,
        salt: String?, hmacSalt: String?, username: String?
    ) = runApiStep("action_change_password_v4.1") { api, bundle ->
        val response = api.authDevicePassword(
            ChangePasswordModel(
                PasswordEncoder.toApiPassword(newPassword), PasswordEncoder.toApiPassword(oldPassword), salt, hmacSalt,
                emptyList(), username, EncryptedPersonalKeySetRequest(publicKey, keyVersion)
            )
        )
        // A missing or non-JSON body makes runCatching yield a null message, and that null is
        // still put into the bundle.
        val body = response.errorBody()?.string().orEmpty()
        val message = runCatching { AppModule.getJson().decodeFromString(UserLoginErrorModel.serializer(), body) }.getOrNull()?.errorMessage
        // For example, code 487 with {"error_message":"bad code"} puts "bad code" under
        // otp_token_error_message. Every other code, success included, writes under
        // change_password_error_message.
        bundle.putString(if (response.code() == 487) "otp_token_error_message" else "change_password_error_message", message)
        response.code()
    }

    fun getUserProfile() = runApiStep("action_user_profile") { api, _ -> fetchProfile(api) }

    /** Sends items with status 1, encrypted; they take their server ids. */
    fun startProfileAndBulkSync() = runApiStep("action_bulk_sync") { api, _ ->
        fetchProfile(api)
        val storage = TermiusStorage.getInstance()
        val cipher = CipherV1.Factory().create(storage.getEncryptionKeySyncSafely(), storage.getHMacKeySyncSafely())
        val adapters = adaptersProvider.getAdapters()
        // Rows from every table are flattened into one request, and each content is encoded to
        // UTF-8 bytes before encryption.
        val items = adapters.flatMap { (table, adapter) ->
            adapter.getItemList(null).filter { it.status == 1 }.map {
                EntityChangePasswordModel(table, it.idOnServer, it.idInDatabase, cipher.encrypt(it.content.toString().encodeToByteArray()))
            }
        }
        val response = api.bulkSync(items)
        // Each returned item finds its adapter by its type and its row by local id, then receives
        // its server id and sync state 0.
        response.body()?.forEach { adapters.getValue(it.type).updateSyncState(it.localId, it.id, 0) }
        response.code()
    }

    /**
     * Returns the profile call's HTTP code, and a returned key replaces the stored one.
     */
    private suspend fun fetchProfile(api: SyncRestApi) = api.getUserProfile().also { it.body()?.let(::saveApiKey) }.code()

    private fun saveApiKey(apiKey: ApiKey) = ApiKeyPersister.save(TermiusStorage.getInstance().getKeyValueStorage()!!, apiKey)

    /**
     * With no stored API key no request is made, and the step reports 401.
     */
    private fun runApiStep(action: String, step: suspend (SyncRestApi, Bundle) -> Int) = runStep(action) { bundle ->
        AppModule.getApiClientFactory().createAuthenticatedRestApiClient()?.let { step(it, bundle) } ?: 401
    }

    /** Runs a step off the main thread; the step fills the bundle and returns the result code. */
    private fun runStep(action: String, step: suspend (Bundle) -> Int) {
        scope.launch {
            // A fresh bundle for each launch keeps concurrent steps from sharing data.
            val bundle = Bundle()
            bundle.putString("bundle_action", action)
            // Only IOException becomes -1; any other exception ends the coroutine before the post,
            // so listeners hear nothing of that step.
            val code = try {
                step(bundle)
            } catch (e: IOException) {
                -1
            }
            // Every listener receives the same Bundle instance, so a listener that changes it
            // affects the listeners after it.
            mainHandler.post { listeners.forEach { it.onReceiveResult(code, bundle) } }
        }
    }
}
