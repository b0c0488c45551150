/*
 * PersonalKeyProvider decrypts the key set's private key with a CipherV2 keyed by the private
 * password. CryptorParams turns that attempt into a status of 0 on success and 1 on any failure.
 * PersonalCryptor encrypts through a CipherV1 made from the cached encryption and HMAC keys,
 * rewriting a model's String fields in place. After clear, encrypt fails its checkNotNull as soon
 * as it meets such a field.
 */
package encryption

import android.util.Base64
import cipher.CipherV1
import cipher.CipherV2
import com.server.auditor.ssh.client.synchronization.FailedToEncryptException
import derivation.KeyDerivation
import java.lang.reflect.Modifier
import java.security.GeneralSecurityException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Decrypts the key set's private key with its private password (an AES key). */
class PersonalKeyProvider(
    private val privateKey: String,
    private val privatePassword: String,
    private val privateIv: String,
    publicKey: String?,
    private val cipherFactory: CipherV2.Factory
) {
    /**
     * All three values are Base64 without line breaks; the decoded password bytes are used
     * directly as the AES key.
     */
    fun getPrivateKey() = cipherFactory.create(SecretKeySpec(decode(privatePassword), "AES")).decrypt(decode(privateKey), decode(privateIv))

    private fun decode(value: String) = Base64.decode(value, Base64.NO_WRAP)
}

class CachedKeyProvider(
    val encryptionKey: SecretKey, val hmacKey: SecretKey, salt: ByteArray, hmacSalt: ByteArray, keyDerivationFactory: KeyDerivation.Factory
)

class CryptorParams(isShared: Boolean, private val keyProvider: PersonalKeyProvider, val cachedKeyProvider: CachedKeyProvider) {
    /**
     * runCatching turns any failure, from bad Base64 to a failed decryption, into status 1, so
     * this never throws.
     */
    fun getInitStatus() = if (runCatching { keyProvider.getPrivateKey() }.isSuccess) 0 else 1
}

class PersonalCryptor(params: CryptorParams, isEncryptionV41Enabled: Boolean, role: String) {
    private var cipher: CipherV1? = params.cachedKeyProvider.let { CipherV1.Factory().create(it.encryptionKey, it.hmacKey) }

    /** Encrypts the String vars of [type] on [model]. */
    fun encrypt(model: Any, type: Class<*>) {
        // Only fields declared on type itself; a superclass's fields stay untouched unless encrypt
        // is also called with that class.
        for (field in type.declaredFields.filter { it.type == String::class.java && !Modifier.isFinal(it.modifiers) }) {
            // Needed so private fields can be read and written through reflection.
            field.isAccessible = true
            try {
                field.set(model, checkNotNull(cipher).encrypt((field.get(model) as String).encodeToByteArray()))
            } catch (e: GeneralSecurityException) {
                // Only GeneralSecurityException is wrapped; other failures pass through unchanged.
                throw FailedToEncryptException(e)
            }
        }
    }

    fun clear() {
        cipher = null
    }
}
