/*
 * Serializable wrapper carrying only a device's integer id in history data.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history

import kotlinx.serialization.Serializable

@Serializable
data class HistoryDeviceInfo(
    val id: Int
)
