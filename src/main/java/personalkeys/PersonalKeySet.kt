/*
 * The personal key set as the API sends it. The snake_case JSON names map onto the three text
 * fields that PersonalKeyProvider Base64-decodes and decrypts.
 */
package personalkeys

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PersonalKeySet(
    @SerialName("private_key") private val privateKey: String,
    @SerialName("private_password") private val privatePassword: String,
    @SerialName("private_iv") private val privateIv: String
) {
    fun getPrivateKey() = privateKey

    fun getPrivatePassword() = privatePassword

    fun getPrivateIv() = privateIv
}
