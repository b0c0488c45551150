/*
 * Drives an account password change as a chain of asynchronous sync steps whose results all arrive
 * through one registered result receiver. changePassword stores both passwords and snapshots the
 * current keys and salts. It then starts either a crypto-spec regeneration or a full sync; a
 * successful sync triggers regeneration, and a successful regeneration builds a new personal key
 * set with the new password. The companion routine then either sends a device-password request or
 * re-encrypts every non-shared local item and submits it with the change request. Outcomes end by
 * removing the receiver and calling the view, and several failure paths write the snapshotted keys
 * and salts back first.
 */
package app.changepassword

import android.os.Build
import android.os.Bundle
import android.util.Base64

import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.database.adapters.AdapterInterface
import com.server.auditor.ssh.client.database.models.SyncableModel
import com.server.auditor.ssh.client.interactors.HistorySyncProcessInteractor
import com.server.auditor.ssh.client.synchronization.FailedToEncryptException
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.adapters.ChangePasswordConverters
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.EntityChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.AuthyTokenErrorModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest

import apikey.ApiKeyPersister
import auth.AuthRepository
import callbacks.KeyGenerationCallback
import cipher.CipherV1
import cipher.CipherV2
import dbmodels.DbModel
import derivation.KeyDerivation
import di.AdaptersProvider
import di.AppModule
import encryption.CachedKeyProvider
import encryption.CryptorParams
import encryption.EncryptionHelper
import encryption.PasswordEncoder
import encryption.PersonalCryptor
import encryption.PersonalKeyProvider
import items.ItemsInteractor
import keyset.KeySetResponseMapper
import keyset.KeySetResult
import keyset.PersonalKeySetRepository
import logging.ErrorReporter
import personalkeys.PersonalKeySet

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.io.IOException

import javax.crypto.SecretKey

/**
 * Holds per-attempt state across asynchronous callbacks, so the fields written by changePassword
 * must stay valid until a result handler ends the attempt.
 */
class ChangePasswordController(private val view: ChangePasswordCallback) {

    private val termiusStorage: TermiusStorage = TermiusStorage.getInstance()
    private val json: Json = AppModule.getJson()
    private val dbAdapters: AdaptersProvider = AdaptersProvider.getInstance()
    private val syncServiceHelper: SyncServiceHelper = dbAdapters.getSyncServiceHelper()
    /**
     * Built once per controller with the IO dispatcher, storage repositories, an auth repository
     * and both cipher factories; fetchCustomKeyResponse uses it to download the personal key set.
     */
    private val keySetRepository = PersonalKeySetRepository(
        AppModule.getIoDispatcher(),
        termiusStorage.getInsensitiveKeyValueRepository(),
        termiusStorage.getIsSyncingLiveData(),
        termiusStorage,
        KeySetResponseMapper(),
        AuthRepository(AppModule.getAccountApi(), AppModule.getUserApi()),
        CipherV1.Factory(),
        CipherV2.Factory()
    )

    /**
     * Set by changePassword and read later by handlers running on sync results; they stay null
     * until then, and handleRegenerateCryptoSpec throws IllegalStateException if newPassword is
     * still null.
     */
    private var newPassword: ByteArray? = null
    private var oldPassword: ByteArray? = null
    private var currentUser: String? = null

    // credentials saved before the password change, restored when it fails
    private var encryptionKey: SecretKey? = null
    private var hmacKey: SecretKey? = null
    private var salt: String? = null
    private var hmacSalt: String? = null
    private val itemsInteractor: ItemsInteractor = ItemsInteractor.getInstance()

    /**
     * Progress messages from key-set generation are shown; results keep reaching the view.
     */
    private val encryptionListener = object : EncryptionHelper.MessageListener {

        override fun onMessage(message: String) {
            view.onProgressMessage(message)
        }
    }

    /**
     * Dispatches each sync result by the string under bundle_action; a null or unrecognised action
     * is ignored and the receiver stays registered, so only the handlers below decide when to
     * unregister.
     */
    private val resultReceiver = SyncCallbackResultReceiver { resultCode, resultData ->
        val action = resultData.getString("bundle_action")
        if (action != null) {
            when (action) {
                "action_change_password" -> handleChangePasswordResult(resultCode, resultData)
                "action_change_password_v4.1" -> handleChangePasswordV41Result(resultCode, resultData)
                "action_full_sync",
                "action_first_sync" -> handleHistorySyncResult(
                    resultCode,
                    resultData
                )
                "action_regenerate_crypto_specs" -> handleRegenerateCryptoSpec(resultCode)
                else -> return@SyncCallbackResultReceiver
            }
        }
    }

    companion object {

        /**
         * Runs as the key-generation callback once the new personal key set exists, taking the
         * controller explicitly because it lives in the companion object. With v4.1 encryption it
         * hands both passwords, the new public key and the salts to authDevicePassword. Otherwise
         * it needs both stored public and private keys, fetches the key set through a custom API
         * client, re-encrypts the items and starts the change request. Failures before a request
         * is sent unregister the receiver and report a crypto error.
         */
        private fun changePasswordWithEncryption(
            encryptionHelper: EncryptionHelper,
            controller: ChangePasswordController,
            key: ApiKey
        ) {
            var keyVersion = encryptionHelper.getKeyPair().getKeyVersion()
            // A key pair without a version is sent as the encoding of an empty byte array rather
            // than being skipped.
            if (keyVersion == null) {
                keyVersion = ByteArray(0)
            }

            if (controller.termiusStorage.isEncryptionV41Enabled()) {
                controller.syncServiceHelper.authDevicePassword(
                    controller.oldPassword,
                    controller.newPassword,
                    encryptionHelper.getKeyPair().getPublicKey(),
                    EncryptionHelper.encode(keyVersion),
                    controller.termiusStorage.getSalt(),
                    controller.termiusStorage.getHmacSalt(),
                    controller.currentUser
                )
            } else if (controller.termiusStorage.getPublicKey() != null && controller.termiusStorage.getPrivateKey() != null) {
                // IOException and IllegalStateException from fetching the key set or creating the
                // cryptor land in the catches below; for example a nonzero cryptor init status
                // throws IllegalStateException and ends in onCryptoError.
                try {
                    val keySetResult = controller.fetchCustomKeyResponse(key)
                    val keySet = keySetResult.getKeySet()
                    // A failed result and a success that carries no key set are handled alike.
                    if (keySetResult.isFailed() || keySet == null) {
                        controller.unregisterListener()
                        controller.view.onCryptoError()
                    } else {
                        val personalCryptor = controller.createPersonalCryptor(keySet)
                        val body: ChangePasswordModel
                        try {
                            body = controller.buildChangePasswordModel(
                                personalCryptor,
                                controller.currentUser,
                                encryptionHelper.getKeyPair().getPublicKey(),
                                EncryptionHelper.encode(keyVersion)
                            )
                        } catch (e: IllegalAccessException) {
                            ErrorReporter.report(e)
                            controller.unregisterListener()
                            controller.view.onCryptoError()
                            return
                        } catch (e: FailedToEncryptException) {
                            ErrorReporter.report(e)
                            controller.unregisterListener()
                            controller.view.onCryptoError()
                            return
                        } finally {
                            // Runs on both the success and the error paths, so the cryptor is
                            // cleared before startChangePassword and before either early return.
                            personalCryptor.clear()
                        }

                        // The outcome of this request comes back through resultReceiver.
                        controller.syncServiceHelper.startChangePassword(body)
                    }
                } catch (e: IOException) {
                    ErrorReporter.report(e)
                    controller.unregisterListener()
                    controller.view.onCryptoError()
                } catch (e: IllegalStateException) {
                    ErrorReporter.report(e)
                    controller.unregisterListener()
                    controller.view.onCryptoError()
                }

            } else {
                // Without both stored keys the legacy path cannot build a cryptor, so the attempt
                // ends as a crypto error.
                controller.unregisterListener()
                controller.view.onCryptoError()
            }
        }
    }

    /**
     * Only SyncableModel instances can count as shared; any other DbModel is treated as personal
     * and gets re-encrypted.
     */
    private fun isSharedItem(item: DbModel<*>): Boolean {

        return item is SyncableModel && item.isShared
    }

    /**
     * runBlocking holds the calling thread until every item has been rewritten with idOnServer -1
     * and status 1, so all updates finish before handleChangePasswordResult starts the profile and
     * bulk sync.
     */
    private fun resetItemSyncState() {
        runBlocking {
            for (item in itemsInteractor.getAll()) {
                val updatedItem = item.copy(
                    idOnServer = -1L,
                    status = 1
                )
                itemsInteractor.update(updatedItem)
            }
        }
    }

    /**
     * Handles the legacy change request: -1 refreshes the profile and reports a connection error,
     * 201 resets item sync state and starts a profile and bulk sync, 429 shows a throttle, and
     * other codes go to handleErrorResponse with the raw error body.
     */
    private fun handleChangePasswordResult(resultCode: Int, resultData: Bundle) {
        when (resultCode) {
            -1 -> {
                syncServiceHelper.getUserProfile()
                unregisterListener()
                view.onConnectionError()
            }
            201 -> {
                resetItemSyncState()
                syncServiceHelper.startProfileAndBulkSync()
                unregisterListener()
                view.onPasswordChanged()
            }
            429 -> {
                unregisterListener()
                // Bundle.getInt returns 0 when the key is absent, so a missing value shows a
                // zero-second throttle.
                val throttlingSeconds = resultData.getInt("throttling_seconds")
                view.showThrottled(throttlingSeconds)
            }
            else -> {
                handleErrorResponse(resultCode, resultData.getString("bundle_error_body"))
            }
        }
    }

    /**
     * Only 201 counts as success here; unlike the legacy path it refreshes the profile without
     * resetting item sync state, and other codes read their details from bundle strings instead of
     * a JSON body.
     */
    private fun handleChangePasswordV41Result(resultCode: Int, resultData: Bundle) {
        when (resultCode) {
            201 -> {
                syncServiceHelper.getUserProfile()
                unregisterListener()
                view.onPasswordChanged()
            }
            else -> {
                handleChangePasswordErrorBundle(resultCode, resultData)
            }
        }
    }

    /**
     * Ties the callback to the same helper that generated the key set, so
     * changePasswordWithEncryption reads that helper's new key pair.
     */
    private fun createEncryptedCallback(
        apiKey: ApiKey,
        encryptionHelper: EncryptionHelper
    ): KeyGenerationCallback {
        return KeyGenerationCallback {
            changePasswordWithEncryption(encryptionHelper, this, apiKey)
        }
    }

    /**
     * Continues only when an API key is stored and regeneration returned 200; for example a 200
     * with no stored API key falls to the else branch, and handleChangePasswordError maps 200 to
     * onUnknownError.
     */
    private fun handleRegenerateCryptoSpec(resultCode: Int) {
        val apiKey = termiusStorage.apiKey
        if (apiKey != null && resultCode == 200) {
            val encryptionHelper = EncryptionHelper()
            val password = newPassword ?: throw IllegalStateException("New password is null")
            // Key-set generation runs with the new password; progress goes to encryptionListener
            // and completion calls the callback built above.
            encryptionHelper.createPersonalKeySet(apiKey, password, createEncryptedCallback(apiKey, encryptionHelper), encryptionListener)
        } else {
            handleChangePasswordError(resultCode)
        }
    }

    private fun handleHistorySyncResult(resultCode: Int, resultData: Bundle) {
        // API 33 and later use the class-typed getParcelable; older versions use the
        // single-argument overload.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultData.getParcelable(
                "HISTORY_SYNC_RESULT_CODE",
                HistorySyncProcessInteractor.HistorySyncProcessResultCode::class.java
            )
        } else {
            resultData.getParcelable<HistorySyncProcessInteractor.HistorySyncProcessResultCode>(
                "HISTORY_SYNC_RESULT_CODE"
            )
        }

        // Only Success moves on to regeneration; a missing value or any other result ends the
        // attempt, mapped by the sync's numeric result code.
        when (result) {
            is HistorySyncProcessInteractor.HistorySyncProcessResultCode.Success -> {
                syncServiceHelper.regenerateCryptoSpec()
            }
            else -> {
                handleChangePasswordError(resultCode)
            }
        }
    }

    /**
     * Assembles the legacy request from both passwords converted by PasswordEncoder, the current
     * salts, every eligible item re-encrypted, and the new public key with its version; it runs
     * while the cryptor is live, and the caller clears it afterwards.
     */
    @Throws(IllegalAccessException::class, FailedToEncryptException::class)
    private fun buildChangePasswordModel(
        personalCryptor: PersonalCryptor,
        currentUser: String?,
        publicKey: String,
        publicKeyVersion: String
    ): ChangePasswordModel {
        val apiPass = PasswordEncoder.toApiPassword(newPassword)
        val apiOldPass = PasswordEncoder.toApiPassword(oldPassword)
        val privateData = convertAllItems(personalCryptor)

        val customKey = EncryptedPersonalKeySetRequest(
            publicKey,
            publicKeyVersion
        )
        return ChangePasswordModel(
            apiPass,
            apiOldPass,
            termiusStorage.getSalt(),
            termiusStorage.getHmacSalt(),
            privateData,
            currentUser,
            customKey
        )
    }

    /**
     * changePassword registers before starting any sync call, so the receiver is in place when the
     * first result arrives.
     */
    private fun registerListener() {
        syncServiceHelper.addListener(resultReceiver)
    }

    /**
     * Called once per attempt, before the first sync request; calling changePassword again
     * replaces the snapshot.
     */
    private fun cacheCredentials() {
        salt = termiusStorage.getSalt()
        hmacSalt = termiusStorage.getHmacSalt()
        encryptionKey = termiusStorage.getEncryptionKeySyncSafely()
        hmacKey = termiusStorage.getHMacKeySyncSafely()
    }

    /**
     * Writes the snapshot back to storage and into the stored API key, then persists the key. Both
     * the API key and the key-value storage must be non-null or !! throws NullPointerException;
     * reached through handleErrorResponse, that exception is caught and mapped by
     * handleChangePasswordError with the response code.
     */
    private fun updateApiKeyCredentials() {
        termiusStorage.setEncryptionKey(encryptionKey)
        termiusStorage.setHMacKey(hmacKey)

        val keyValueStorage = termiusStorage.getKeyValueStorage()
        val apiKey = termiusStorage.apiKey!!
        apiKey.salt = salt
        apiKey.hmacSalt = hmacSalt
        ApiKeyPersister.save(keyValueStorage!!, apiKey)
    }


    /**
     * Reads rows with a null selection, drops shared items, converts each row to its API model and
     * drops rows the converter maps to null. Each model is passed to personalCryptor.encrypt,
     * whose return value is unused, so the list holds those same model objects; for example 5 rows
     * with 2 shared and 1 unconvertible give 2 models.
     */
    private fun <M : EntityChangePasswordModel> convertItems(
        converter: ChangePasswordConverters.ConverterToApi,
        helper: AdapterInterface<M, out DbModel<*>>,
        personalCryptor: PersonalCryptor
    ): List<EntityChangePasswordModel> {

        return helper
            .getItemList(null)
            .filterNot { isSharedItem(it) }
            .map {
                converter.toApiModel(it)?.also { model ->
                    personalCryptor.encrypt(model, model.javaClass)
                }
            }
            .filterNotNull()
    }

    // only SSH keys without a biometric alias are sent
    private fun <M : EntityChangePasswordModel> convertSshKeysWithoutAliases(
        converter: ChangePasswordConverters.ConverterToApi,
        helper: AdapterInterface<M, out DbModel<*>>,
        personalCryptor: PersonalCryptor
    ): List<EntityChangePasswordModel> {

        // The selection formats to the text biometric_alias is null and is handed to the adapter
        // as its filter; everything after that matches convertItems.
        return helper
            .getItemList(String.format("%s is null", "biometric_alias"))
            .filterNot { isSharedItem(it) }
            .map {
                converter.toApiModel(it)?.also { model ->
                    personalCryptor.encrypt(model, model.javaClass)
                }
            }
            .filterNotNull()
    }

    /**
     * Entry point of an attempt. The arrays are stored by reference, not copied, so their contents
     * must stay intact until the attempt ends. With v4.1 enabled it goes straight to regeneration;
     * otherwise a full sync runs first and its success triggers regeneration in
     * handleHistorySyncResult.
     */
    fun changePassword(newPassword: ByteArray, oldPassword: ByteArray, currentUser: String?) {
        registerListener()

        this.newPassword = newPassword
        this.oldPassword = oldPassword
        this.currentUser = currentUser

        cacheCredentials()

        if (termiusStorage.isEncryptionV41Enabled()) {
            syncServiceHelper.regenerateCryptoSpec()
        } else {
            syncServiceHelper.startFullSync()
        }
    }

    /**
     * Removes the receiver registered in changePassword, so later sync results no longer reach
     * this controller or its view.
     */
    private fun unregisterListener() {
        syncServiceHelper.removeListener(resultReceiver)
    }

    /**
     * Builds an API client bound to the given key and returns the repository's fetch result;
     * callers turn IOException and IllegalStateException into a crypto error.
     */
    @Throws(IOException::class, IllegalStateException::class)
    private fun fetchCustomKeyResponse(key: ApiKey): KeySetResult {
        val apiClient = AppModule.getApiClientFactory().createCustomApiKeyApiClient(key)
        return keySetRepository.fetchKeySet(apiClient)
    }

    /**
     * Concatenates the per-type lists in a fixed order; the combined list is sent as the request's
     * private data.
     */
    private fun convertAllItems(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {

        val result = ArrayList<EntityChangePasswordModel>()
        result.addAll(convertSshKeys(personalCryptor))
        result.addAll(convertSshCertificates(personalCryptor))
        result.addAll(convertIdentities(personalCryptor))
        result.addAll(convertHosts(personalCryptor))
        result.addAll(convertRules(personalCryptor))
        result.addAll(convertGroups(personalCryptor))
        result.addAll(convertTags(personalCryptor))
        result.addAll(convertSnippets(personalCryptor))
        result.addAll(convertKnownHosts(personalCryptor))
        result.addAll(convertProxies(personalCryptor))
        result.addAll(convertSnippetPackages(personalCryptor))

        return result
    }

    private fun convertGroups(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.GroupConverter(), dbAdapters.getGroupDBAdapter(), personalCryptor)
    }

    private fun convertHosts(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.HostConverter(), dbAdapters.getHostDBAdapter(), personalCryptor)
    }

    private fun convertIdentities(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.IdentityConverter(), dbAdapters.getIdentityDBAdapter(), personalCryptor)
    }

    private fun convertKnownHosts(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.KnownHostConverter(), dbAdapters.getKnownHostsDBAdapter(), personalCryptor)
    }

    private fun convertRules(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.RuleConverter(), dbAdapters.getPFRulesDBAdapter(), personalCryptor)
    }

    private fun convertProxies(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.ProxyConverter(), dbAdapters.getProxyDBAdapter(), personalCryptor)
    }

    private fun convertSnippetPackages(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.PackageConverter(), dbAdapters.getSnippetPackageDBAdapter(), personalCryptor)
    }

    private fun convertSnippets(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.SnippetConverter(), dbAdapters.getSnippetDBAdapter(), personalCryptor)
    }

    private fun convertSshCertificates(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.SshCertificateConverter(), dbAdapters.getSshCertificateDBAdapter(), personalCryptor)
    }

    /**
     * SSH keys are the only type routed through the alias filter; every other type uses
     * convertItems.
     */
    private fun convertSshKeys(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertSshKeysWithoutAliases(ChangePasswordConverters.SshKeyConverter(), dbAdapters.getSshKeyDBAdapter(), personalCryptor)
    }

    private fun convertTags(personalCryptor: PersonalCryptor): List<EntityChangePasswordModel> {
        return convertItems(ChangePasswordConverters.TagConverter(), dbAdapters.getTagDBAdapter(), personalCryptor)
    }

    /**
     * Lets the owner detach from sync results; the stored passwords and snapshot are left in
     * place.
     */
    fun stop() {
        unregisterListener()
    }

    /**
     * Unregisters first, then maps the code: -1 connection, 0 crypto, 400 the given message,
     * anything else unknown. The message defaults to empty, so a 400 reached without one shows an
     * empty string.
     */
    private fun handleChangePasswordError(
        resultCode: Int,
        message: String = ""
    ) {
        unregisterListener()
        when (resultCode) {
            -1 -> view.onConnectionError()
            0 -> view.onCryptoError()
            400 -> view.showErrorMessage(message)
            else -> view.onUnknownError()
        }
    }

    /**
     * A null or empty body, or one that fails to decode, leaves errorModel null, so the user is
     * not treated as blocked; the snapshot is restored and the code mapped with an empty message.
     * Only a decoded model reporting a blocked login skips restoring credentials.
     */
    private fun handleLoginError(responseCode: Int, errorBody: String?) {
        val errorModel = errorBody?.takeIf {
            it.isNotEmpty()
        }?.let {
            try {
                json.decodeFromString<UserLoginErrorModel>(it)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.report(e)
                null
            }
        }

        val isUserBlocked = errorModel != null && errorModel.isAuthBlocked()

        if (isUserBlocked) {
            unregisterListener()
            view.onUserBlocked()
        } else {
            updateApiKeyCredentials()
            handleChangePasswordError(responseCode, errorModel?.errorMessage.orEmpty())
        }
    }

    /**
     * Restores credentials before decoding, so they are written back even when the body cannot be
     * parsed. The first Authy error wins; with none, the localized otp_invalid_error string is
     * shown.
     */
    private fun handleOtpError(errorBody: String?) {
        unregisterListener()

        updateApiKeyCredentials()

        val errorModel = errorBody?.takeIf {
            it.isNotEmpty()
        }?.let {
            try {
                json.decodeFromString<AuthyTokenErrorModel>(it)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.report(e)
                null
            }
        }

        val errorMessage: String =
            errorModel?.getAuthyErrors()?.firstOrNull() ?: TermiusApplication.getAppContext()
                .getString(R.string.otp_invalid_error)
        view.showOtpError(errorMessage)
    }

    /**
     * Routes 487 to OTP handling only when an API key is stored; 487 without a key and all other
     * codes go to login-error handling. Any exception in either path is reported and the code is
     * mapped by handleChangePasswordError without a message.
     */
    private fun handleErrorResponse(responseCode: Int, errorBody: String?) {
        try {
            val key = TermiusStorage.getInstance().apiKey

            val isOtpErrorHandle = responseCode == 487
                    && key != null

            if (isOtpErrorHandle) {
                handleOtpError(errorBody)
            } else {
                handleLoginError(responseCode, errorBody)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
            handleChangePasswordError(responseCode)
        }
    }

    /**
     * Handles v4.1 errors whose details arrive as bundle strings; Bundle.getString with a default
     * returns that default when the key is missing or null.
     */
    private fun handleChangePasswordErrorBundle(responseCode: Int, resultData: Bundle) {
        when (responseCode) {
            487 -> {
                unregisterListener()
                updateApiKeyCredentials()

                val defaultErrorMessage =
                    TermiusApplication.getAppContext().getString(R.string.otp_invalid_error)
                val errorMessage = resultData.getString(
                    "otp_token_error_message",
                    defaultErrorMessage
                )
                view.showOtpError(errorMessage)
            }
            // This path reports 429 as a blocked user, while the legacy path shows a throttle.
            429 -> {
                unregisterListener()
                view.onUserBlocked()
            }
            else -> {
                // Other codes restore credentials and map the code with
                // change_password_error_message, or an empty string when the bundle has none.
                val errorMessage = resultData.getString("change_password_error_message", "")
                updateApiKeyCredentials()
                handleChangePasswordError(responseCode, errorMessage)
            }
        }
    }

    /**
     * Combines the downloaded key set's private key, password and IV with the locally cached
     * encryption and HMAC keys and the decoded salts into one cryptor, passing through the
     * storage's v4.1 flag. A nonzero init status throws IllegalStateException, which
     * changePasswordWithEncryption catches as a crypto error.
     */
    private fun createPersonalCryptor(keySet: PersonalKeySet): PersonalCryptor {
        val privateKey = keySet.getPrivateKey()
        val privatePassword = keySet.getPrivatePassword()
        val privateIV = keySet.getPrivateIv()
        val keyProvider = PersonalKeyProvider(
            privateKey,
            privatePassword,
            privateIV,
            null,
            CipherV2.Factory()
        )

        val fetchedKey: SecretKey = termiusStorage.getEncryptionKeySyncSafely()
        val fetchedHmacKey: SecretKey = termiusStorage.getHMacKeySyncSafely()
        // The salts are decoded from base64 with NO_WRAP into the raw bytes the key cache takes.
        val userSaltFetched: ByteArray = Base64.decode(termiusStorage.getSalt(), Base64.NO_WRAP)
        val userHmacSaltFetched: ByteArray = Base64.decode(termiusStorage.getHmacSalt(), Base64.NO_WRAP)
        val keyCache = CachedKeyProvider(
            fetchedKey,
            fetchedHmacKey,
            userSaltFetched,
            userHmacSaltFetched,
            KeyDerivation.Factory()
        )

        val params = CryptorParams(
            false,
            keyProvider,
            keyCache
        )

        val personalCryptor = PersonalCryptor(
            params,
            termiusStorage.isEncryptionV41Enabled(),
            "Owner"
        )
        if (params.getInitStatus() != 0) {
            throw IllegalStateException("Personal cryptor initialization failed")
        }
        return personalCryptor
    }

    /**
     * Each outcome method here is called after the receiver has been removed, so the view gets no
     * further results for that attempt; onProgressMessage only relays key-generation progress.
     */
    interface ChangePasswordCallback {

        fun onUserBlocked()

        fun onPasswordChanged()

        fun showErrorMessage(errorMessage: String)

        fun onCryptoError()

        fun onConnectionError()

        fun onUnknownError()

        fun showThrottled(throttlingSeconds: Int)

        fun showOtpError(errorMessage: String)

        fun onProgressMessage(message: String)
    }

}
