package com.server.auditor.ssh.client.synchronization.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The account's API key, with the salts its keys are derived with.
 */
@Serializable
data class ApiKey(
    val username: String,
    val key: String,
    var salt: String? = null,
    @SerialName("hmac_salt")
    var hmacSalt: String? = null
)
