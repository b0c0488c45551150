/*
 * Generates a personal key set on a background thread. It derives an AES encryption key and an
 * HMAC-SHA256 key from the password, using the account's two salts, and creates a 2048-bit RSA
 * pair. The derived keys and the Base64 key pair then go into the app storage. Progress and
 * failure reach the caller as text through MessageListener, and success reaches it through the
 * callback, which runs only after keyPair is set, so getKeyPair is readable from onKeysGenerated
 * on. encode produces the Base64 form, without line breaks, used for every stored value.
 */
package encryption

import android.util.Base64
import callbacks.KeyGenerationCallback
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import derivation.KeyDerivation
import java.security.KeyPairGenerator
import kotlin.concurrent.thread
import logging.ErrorReporter

class EncryptionHelper {

    fun interface MessageListener {
        fun onMessage(message: String)
    }

    class KeyPair(private val publicKey: String, private val keyVersion: ByteArray) {
        fun getPublicKey() = publicKey

        fun getKeyVersion() = keyVersion
    }

    /**
     * Set only by a successful createPersonalKeySet; reading it before then throws, as with any
     * unset lateinit property.
     */
    private lateinit var keyPair: KeyPair

    fun getKeyPair() = keyPair

    /** Off the main thread; a message as it starts, and one on failure. */
    fun createPersonalKeySet(apiKey: ApiKey, password: ByteArray, callback: KeyGenerationCallback, listener: MessageListener) = thread {
        listener.onMessage(TermiusApplication.getAppContext().getString(R.string.change_password_generating_keys))
        try {
            val derivation = KeyDerivation.Factory().create()
            val key = derivation.deriveKey(password, Base64.decode(apiKey.salt, Base64.NO_WRAP), "AES")
            val hmacKey = derivation.deriveKey(password, Base64.decode(apiKey.hmacSalt, Base64.NO_WRAP), "HmacSHA256")
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // The standard X.509 encoding of the public key, stored and also carried in keyPair.
            val publicKey = encode(pair.public.encoded)
            val storage = TermiusStorage.getInstance()
            storage.setEncryptionKey(key)
            storage.setHMacKey(hmacKey)
            storage.getKeyValueStorage()!!.edit().putString(TermiusStorage.PUBLIC_KEY, publicKey)
                .putString(TermiusStorage.PRIVATE_KEY, encode(pair.private.encoded)).apply()
            keyPair = KeyPair(publicKey, byteArrayOf(1)) // format 1: RSA, 2048 bits
        } catch (e: Exception) {
            ErrorReporter.report(e)
            listener.onMessage(TermiusApplication.getAppContext().getString(R.string.change_password_crypto_error))
            // Returning here skips onKeysGenerated, so a caller gets either the error message or
            // the callback, never both.
            return@thread
        }
        callback.onKeysGenerated()
    }

    companion object {
        @JvmStatic
        fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
    }
}

object PasswordEncoder {
    /** Its UTF-8 text. */
    @JvmStatic
    fun toApiPassword(password: ByteArray?) = password?.decodeToString()
}
