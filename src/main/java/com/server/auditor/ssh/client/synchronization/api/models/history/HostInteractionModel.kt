/*
 * Pairs a host id with its last interaction time, which stays an unparsed string; both use
 * snake_case JSON keys.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostInteractionModel(
    @SerialName("host")
    val hostId: Long,
    @SerialName("last_interacted_at")
    val lastInteractedAt: String
)
