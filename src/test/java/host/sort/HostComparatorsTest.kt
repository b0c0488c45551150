/*
 * Tests the host comparators from two sides: one test runs a full sync against the SyncServer
 * under Robolectric and then sorts hosts that rely on the history the sync stored, and the other
 * checks the ordering rules with fixed timestamps alone. Hosts are built by a helper and sorted
 * through the comparator under test, and only their local ids are compared.
 */
package host.sort

import com.server.auditor.ssh.client.interactors.HistorySyncProcessInteractor.HistorySyncProcessResultCode
import com.server.auditor.ssh.client.models.Host
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import connection.ConnectionRepository
import di.AdaptersProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil
import testsupport.startStandIn

@RunWith(RobolectricTestRunner::class)
class HostComparatorsTest {
    /**
     * interactionDate defaults to updatedAt, so most hosts here differ only in updatedAt, remote
     * id or alias; each host's name is "host" followed by its id.
     */
    private fun host(id: Long, remoteId: Long?, updatedAt: String?, interactionDate: String? = updatedAt, alias: String? = null) =
        Host(id, remoteId, updatedAt, interactionDate, alias, "host$id")

    /**
     * Gives the local ids in the order recentActivityComparator produces, which the expectations
     * read as most recent first.
     */
    private fun sortedIds(vararg hosts: Host) = hosts.sortedWith(HostComparators.recentActivityComparator()).map { it.id }

    @Test
    fun sortsByTheHistoryThatTheFullSyncStored() {
        val (server, account) = startStandIn()
        // Host 5 gets two entries, the later one listed first, and the repository check below
        // expects the later one to be kept.
        for ((hostId, date) in listOf(5 to "2026-03-01T10:00:00Z", 5 to "2026-01-01T10:00:00Z", 6 to "2026-02-01T10:00:00Z")) {
            account.history.add(buildJsonObject { put("host", hostId); put("last_interacted_at", date) })
        }
        val helper = AdaptersProvider.getInstance().getSyncServiceHelper()
        var result: Any? = null
        // The listener keeps the history result code from the callback bundle, and idleUntil polls
        // for it because the sync reports back through the main looper.
        helper.addListener(SyncCallbackResultReceiver { _, data -> result = data.getParcelable("HISTORY_SYNC_RESULT_CODE") })
        helper.startFullSync()
        idleUntil { result != null }
        server.stop()

        assertEquals(HistorySyncProcessResultCode.Success, result)
        assertEquals("2026-03-01T10:00:00Z", runBlocking { ConnectionRepository.instance().lastConnection(5) }?.timestamp)
        val old = "2025-01-01T00:00:00Z"
        // All updatedAt values are equal, so host 1 (remote 5) leads on its latest synced
        // interaction. Host 3 follows on its own interaction date, which is later than the synced
        // one for remote 6 that places host 2 last.
        assertEquals(listOf(1L, 3L, 2L), sortedIds(host(2, 6, old), host(1, 5, old), host(3, 7, old, "2026-02-15T00:00:00Z")))
    }

    @Test
    fun activityRules() {
        // In the second case, host 3's missing updatedAt puts it first, and host 2 beats host 1
        // because its interaction date is later than host 1's updatedAt, although host 1's
        // updatedAt is the later of the two.
        val day = "2026-01-01T00:00:00Z"
        // Equal times: no remote id (missing or -1) counts as the largest, then the local id decides.
        assertEquals(listOf(4L, 3L, 2L, 1L), sortedIds(host(1, 5, day), host(2, 7, day), host(3, -1, day), host(4, null, day)))
        // A missing updatedAt counts as now; an interaction date stands in for a missing connection.
        assertEquals(listOf(3L, 2L, 1L), sortedIds(host(1, 1, "2026-02-01T00:00:00Z", day), host(2, 2, day, "2026-03-01T00:00:00Z"), host(3, 3, null, day)))
        // "Alpha" precedes "beta" and the empty alias goes last, whereas a plain string comparison
        // would put "" first.
        val byAlias = listOf(host(1, 1, day, alias = "beta"), host(2, 2, day, alias = ""), host(3, 3, day, alias = "Alpha"))
            .sortedWith(HostComparators.aliasComparator()).map { it.id }
        assertEquals(listOf(3L, 1L, 2L), byAlias)
    }
}
