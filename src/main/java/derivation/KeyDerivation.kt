/*
 * Turns password bytes, decoded as UTF-8, and a salt into a SecretKeySpec through 10000 PBKDF2
 * iterations, labelled with the caller's algorithm name. The private constructor leaves Factory as
 * the only way to get an instance.
 */
package derivation

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** PBKDF2 (HMAC-SHA256), 256 bits. */
class KeyDerivation private constructor() {

    fun deriveKey(password: ByteArray, salt: ByteArray, algorithm: String) = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.decodeToString().toCharArray(), salt, 10000, 256)).encoded,
        algorithm
    )

    class Factory {
        fun create() = KeyDerivation()
    }
}
