/*
 * A group row; its title is the "label" value from the JSON content, null when that key is absent.
 */
package com.server.auditor.ssh.client.database.models

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class GroupDBModel(
    idInDatabase: Long,
    idOnServer: Long,
    status: Int,
    updatedAt: String?,
    isShared: Boolean,
    content: JsonObject
) : SyncableModel(idInDatabase, idOnServer, status, updatedAt, isShared, content) {
    val title: String?
        get() = content["label"]?.jsonPrimitive?.content
}
