/*
 * Request body for both change-password endpoints. Four properties take snake_case JSON names, the
 * passwords, salts and username may be null, and private data and the personal key set are
 * required.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword

import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChangePasswordModel(
    val password: String?,
    @SerialName("old_password") val oldPassword: String?,
    val salt: String?,
    @SerialName("hmac_salt") val hmacSalt: String?,
    @SerialName("private_data") val privateData: List<EntityChangePasswordModel>,
    val username: String?,
    @SerialName("personal_key_set") val personalKeySet: EncryptedPersonalKeySetRequest
)
