/*
 * Decodes error bodies into a message and an auth-blocked flag, or into a token error list.
 * Missing keys fall back to null, false or empty.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserLoginErrorModel(
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("auth_blocked") private val authBlocked: Boolean = false
) {
    fun isAuthBlocked() = authBlocked
}

@Serializable
class AuthyTokenErrorModel(@SerialName("authy_token") private val authyToken: List<String> = emptyList()) {
    fun getAuthyErrors() = authyToken
}
