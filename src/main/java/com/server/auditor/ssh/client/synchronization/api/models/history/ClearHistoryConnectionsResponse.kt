/*
 * Models the server reply to clearing connection history, decoded with kotlinx.serialization.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deletedItemLastId becomes null when the JSON omits it.
 */
@Serializable
data class ClearHistoryConnectionsResponse(
    @SerialName("deleted_historyconnection_set")
    val deleteHistoryConnectionIds: List<Long>,

    @SerialName("deleted_item_last_id")
    val deletedItemLastId: Long? = null
)
