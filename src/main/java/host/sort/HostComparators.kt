package host.sort

import com.server.auditor.ssh.client.models.Host
import connection.ConnectionRepository
import java.util.Comparator
import java.util.Date
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import util.DateUtils

/**
 * Comparators for ordering hosts.
 */
abstract class HostComparators {
    companion object {
        /**
         * Sorts hosts by the most recent activity, newest first.
         *
         * Activity is the later of the host `updatedAt` timestamp and its last
         * connection timestamp, falling back to the interaction date. Missing
         * timestamps fall back to the current time. Ties are broken by remote id,
         * then by local id, both descending.
         */
        fun recentActivityComparator(): Comparator<Host> {
            // Looked up once per comparator and shared by every comparison it makes.
            val connectionRepository = ConnectionRepository.instance()
            // Arguments are swapped so that later activity sorts first.
            val timeComparator = Comparator<Host> { first, second ->
                compareValues(activityTime(second, connectionRepository), activityTime(first, connectionRepository))
            }
            val remoteIdComparator = Comparator<Host> { first, second ->
                val baseComparison = timeComparator.compare(first, second)
                if (baseComparison != 0) {
                    baseComparison
                } else {
                    compareValues(remoteIdKey(second), remoteIdKey(first))
                }
            }
            return Comparator { first, second ->
                val baseComparison = remoteIdComparator.compare(first, second)
                if (baseComparison != 0) {
                    baseComparison
                } else {
                    // The last tie-break uses the local id, also in descending order.
                    compareValues(second.id, first.id)
                }
            }
        }

        /** Sorts hosts alphabetically, case-insensitively, by alias, falling back to host name. */
        fun aliasComparator(): Comparator<Host> {
            val stringComparator = String.CASE_INSENSITIVE_ORDER
            return Comparator { first, second ->
                stringComparator.compare(aliasOrHost(first), aliasOrHost(second))
            }
        }

        /**
         * Runs for both hosts on every comparison, and each run blocks the calling thread on a
         * connection lookup.
         */
        private fun activityTime(host: Host, connectionRepository: ConnectionRepository): Long {
            // A missing updatedAt becomes the current time, so such hosts rank as most recent.
            val updatedAt = host.updatedAt?.let { DateUtils.parse(it) } ?: Date()
            val lastConnectionTime = host.hostRemoteId
                ?.let { runBlocking { connectionRepository.lastConnection(it)?.timestamp?.let { timestamp -> DateUtils.parse(timestamp) } } }
            val interactionDate = DateUtils.parseInteractionDate(host.interactionDate)
            val lastActivityTime = lastConnectionTime ?: interactionDate ?: Date()
            // For an updatedAt of 1000 ms and a last connection at 2500 ms, the activity time is
            // 2500.
            return max(updatedAt.time, lastActivityTime.time)
        }

        // Hosts without a remote id (missing or -1) sort as the largest id.
        private fun remoteIdKey(host: Host): Long {
            // Under the descending order, a host without a remote id comes before hosts with ids 7
            // and 5 when their times are equal.
            return host.hostRemoteId
                ?.takeIf { it != -1L }
                ?: Int.MAX_VALUE.toLong()
        }

        private fun aliasOrHost(host: Host): String {
            // A null or empty alias falls back to the host name. An alias made only of spaces is
            // kept.
            return host.alias.takeUnless { it.isNullOrEmpty() } ?: host.host
        }
    }
}
