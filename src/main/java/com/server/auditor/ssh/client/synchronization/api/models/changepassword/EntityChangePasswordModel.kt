package com.server.auditor.ssh.client.synchronization.api.models.changepassword

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One local item as the change-password request carries it: its kind, its ids and its content,
 * which the personal cryptor encrypts in place.
 */
@Serializable
data class EntityChangePasswordModel(
    val type: String,
    val id: Long,
    @SerialName("local_id")
    val localId: Long,
    var content: String
)
