package com.server.auditor.ssh.client.models

/**
 * A host as the host list sorts it. Dates are ISO-8601 strings.
 */
data class Host(
    val id: Long,
    val hostRemoteId: Long?,
    val updatedAt: String?,
    val interactionDate: String?,
    val alias: String?,
    val host: String
)
