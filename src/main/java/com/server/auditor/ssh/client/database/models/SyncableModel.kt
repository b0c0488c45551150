package com.server.auditor.ssh.client.database.models

import dbmodels.DbModel
import kotlinx.serialization.json.JsonObject

/**
 * An item that syncs with the server. Its fields are the JSON content.
 */
open class SyncableModel(
    idInDatabase: Long,
    val idOnServer: Long,
    val status: Int,
    val updatedAt: String?,
    val isShared: Boolean,
    content: JsonObject
) : DbModel<JsonObject>(idInDatabase, content)
