/*
 * Decodes literal server JSON with the app's shared Json instance and compares each result with a
 * model built by hand, so every assertion depends on the snake_case keys mapping onto the
 * constructor fields and on the models' equality comparing their values.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history

import di.AppModule
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryModelsTest {
    private val json = AppModule.getJson()

    @Test
    fun decodesTheServersJson() {
        assertEquals(
            HostInteractionModel(12L, "2026-01-01T10:00:00Z"),
            json.decodeFromString(HostInteractionModel.serializer(), """{"host":12,"last_interacted_at":"2026-01-01T10:00:00Z"}""")
        )
        // 9_000_000_000 is beyond Int's range, so this case passes only if the id decodes as a
        // Long.
        assertEquals(HistoryHostInfo(9_000_000_000L), json.decodeFromString(HistoryHostInfo.serializer(), """{"id":9000000000}"""))
        assertEquals(HistoryDeviceInfo(3), json.decodeFromString(HistoryDeviceInfo.serializer(), """{"id":3}"""))
        val cleared = ClearHistoryConnectionsResponse.serializer()
        assertEquals(
            ClearHistoryConnectionsResponse(listOf(1L, 2L), 2L),
            json.decodeFromString(cleared, """{"deleted_historyconnection_set":[1,2],"deleted_item_last_id":2}""")
        )
        // The last-id key is absent here, and the field is expected to come back as null.
        assertEquals(ClearHistoryConnectionsResponse(emptyList(), null), json.decodeFromString(cleared, """{"deleted_historyconnection_set":[]}"""))
    }
}
