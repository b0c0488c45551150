/*
 * Telnet settings stored as JSON; a null field falls back to the group's value, as
 * getMergedCharset does for the charset.
 */
package com.server.auditor.ssh.client.models.properties

import inheritance.GroupSettingsRepository
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A host's or a group's telnet settings; null is not set. */
@Serializable
class TelnetProperties(
    var port: Int? = null,
    var charset: String? = null,
    var colorScheme: String? = null,
    var identity: Identity? = null
) {
    fun getMergedCharset(groupId: Long) = charset ?: GroupSettingsRepository.getCharset(groupId)
}

/** [title] names an attached identity, [key] an attached key. */
@Serializable
class Identity(
    var username: String? = null,
    var password: String? = null,
    var title: String? = null,
    var key: String? = null,
    var encryptedWith: Long? = null
) {
    /**
     * Left out of the JSON, so it is null after decoding until setGroupTitle fills it.
     */
    @Transient
    var groupTitle: String? = null
        private set

    fun setGroupTitle(title: String) {
        groupTitle = title
    }
}
