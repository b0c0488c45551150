/*
 * Two AES ciphers made through their factories: CipherV1 only encrypts, and CipherV2 only decrypts
 * GCM data with an IV the caller supplies.
 */
package cipher

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-CBC and HMAC-SHA256: Base64 of IV, ciphertext, HMAC. */
class CipherV1 private constructor(private val key: SecretKey, private val hmacKey: SecretKey) {

    fun encrypt(data: ByteArray): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // Initialised without an IV, the cipher makes a fresh random one, which leads the body so
        // the HMAC covers it.
        val body = cipher.iv + cipher.doFinal(data)
        return Base64.encodeToString(body + Mac.getInstance("HmacSHA256").apply { init(hmacKey) }.doFinal(body), Base64.NO_WRAP)
    }

    class Factory {
        fun create(key: SecretKey, hmacKey: SecretKey) = CipherV1(key, hmacKey)
    }
}

class CipherV2 private constructor(private val key: SecretKey) {

    fun decrypt(data: ByteArray, iv: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }.doFinal(data)

    class Factory {
        fun create(key: SecretKey) = CipherV2(key)
    }
}
