/*
 * Every getter reads SharedPreferences afresh, so a key saved by ApiKeyPersister or written here
 * is seen on the next call. Secret keys are kept as Base64 of their encoded bytes and rebuilt with
 * the algorithm each getter names.
 */
package com.server.auditor.ssh.client.app

import android.content.SharedPreferences
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import apikey.ApiKeyPersister
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import di.AppModule
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The signed-in account as a login leaves it: the API key with its salts, the encryption and HMAC
 * keys and the personal key pair, all in SharedPreferences.
 */
class TermiusStorage(private val preferences: SharedPreferences) {
    /**
     * Starts false; readers observe it through getIsSyncingLiveData.
     */
    private val isSyncing = MutableLiveData(false)

    val apiKey: ApiKey?
        get() = preferences.getString(ApiKeyPersister.API_KEY, null)
            ?.let { AppModule.getJson().decodeFromString(ApiKey.serializer(), it) }

    fun getSalt(): String? = apiKey?.salt

    fun getHmacSalt(): String? = apiKey?.hmacSalt

    fun getPublicKey(): String? = preferences.getString(PUBLIC_KEY, null)

    fun getPrivateKey(): String? = preferences.getString(PRIVATE_KEY, null)

    fun getEncryptionKeySyncSafely(): SecretKey = readKey(ENCRYPTION_KEY, "AES")

    fun getHMacKeySyncSafely(): SecretKey = readKey(HMAC_KEY, "HmacSHA256")

    fun setEncryptionKey(key: SecretKey?) = writeKey(ENCRYPTION_KEY, key)

    fun setHMacKey(key: SecretKey?) = writeKey(HMAC_KEY, key)

    fun isEncryptionV41Enabled(): Boolean = preferences.getBoolean(ENCRYPTION_V41, false)

    fun getKeyValueStorage(): SharedPreferences? = preferences

    fun getInsensitiveKeyValueRepository(): SharedPreferences = preferences

    fun getIsSyncingLiveData(): MutableLiveData<Boolean> = isSyncing

    private fun readKey(name: String, algorithm: String): SecretKey {
        // A key that was never set or was cleared throws here rather than returning null.
        val encoded = preferences.getString(name, null) ?: throw IllegalStateException("No $name stored")
        return SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), algorithm)
    }

    private fun writeKey(name: String, key: SecretKey?) {
        // A null key puts a null string, which removes the entry; apply updates memory at once and
        // writes to disk in the background.
        preferences.edit().putString(name, key?.let { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }).apply()
    }

    companion object {
        const val PUBLIC_KEY = "public_key"
        const val PRIVATE_KEY = "private_key"
        const val ENCRYPTION_V41 = "encryption_v41"
        private const val ENCRYPTION_KEY = "encryption_key"
        private const val HMAC_KEY = "hmac_key"

        @JvmStatic
        fun getInstance(): TermiusStorage = TermiusApplication.instance.storage
    }
}
