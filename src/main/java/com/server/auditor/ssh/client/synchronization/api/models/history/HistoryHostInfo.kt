/*
 * Serializable wrapper carrying only a host's Long id in history data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history

import kotlinx.serialization.Serializable

@Serializable
data class HistoryHostInfo(
    val id: Long
)
