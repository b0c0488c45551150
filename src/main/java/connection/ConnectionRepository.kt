/*
 * Reads and rewrites the host interaction table in the local SQLite database, always on the IO
 * dispatcher. Sync stores the server's list through replaceAll, which swaps the whole table in one
 * transaction, and readers ask lastConnection for the newest timestamp of one host.
 */
package connection

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.database.LocalDatabase
import com.server.auditor.ssh.client.synchronization.api.models.history.HostInteractionModel
import di.AppModule
import kotlinx.coroutines.withContext

/**
 * The connection history that the sync stored: when each host was last connected to.
 */
class ConnectionRepository(private val database: SQLiteOpenHelper) {

    data class Connection(val timestamp: String)

    /** The newest stored interaction of the host, or null when it has none. */
    suspend fun lastConnection(hostRemoteId: Long): Connection? = withContext(AppModule.getIoDispatcher()) {
        /**
         * Sorting descending with a limit of "1" returns only the newest row, and use closes the
         * cursor even when reading throws.
         */
        database.readableDatabase.query(
            LocalDatabase.HOST_INTERACTIONS, arrayOf("last_interacted_at"), "host_id = ?",
            arrayOf(hostRemoteId.toString()), null, null, "last_interacted_at DESC", "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) Connection(cursor.getString(0)) else null
        }
    }

    /** Replaces the stored history with the server's. */
    suspend fun replaceAll(interactions: List<HostInteractionModel>) = withContext(AppModule.getIoDispatcher()) {
        val db = database.writableDatabase
        // Delete and inserts share one transaction; if insertOrThrow fails, endTransaction runs
        // without success and rolls back, keeping the old rows.
        db.beginTransaction()
        try {
            db.delete(LocalDatabase.HOST_INTERACTIONS, null, null)
            for (interaction in interactions) {
                db.insertOrThrow(LocalDatabase.HOST_INTERACTIONS, null, ContentValues().apply {
                    put("host_id", interaction.hostId)
                    put("last_interacted_at", interaction.lastInteractedAt)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Lets Java call instance() directly; every call wraps the app's database in a new
         * repository.
         */
        @JvmStatic
        fun instance() = ConnectionRepository(TermiusApplication.instance.database)
    }
}
