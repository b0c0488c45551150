/*
 * Flattens every row of every item table into Item records, and writes a record's server id and
 * status back to its table, both on the IO dispatcher.
 */
package items

import di.AdaptersProvider
import di.AppModule
import kotlinx.coroutines.withContext

/**
 * The sync state of every local item, across all item tables.
 */
class ItemsInteractor(private val adaptersProvider: AdaptersProvider) {

    data class Item(val table: String, val idInDatabase: Long, val idOnServer: Long, val status: Int)

    suspend fun getAll(): List<Item> = withContext(AppModule.getIoDispatcher()) {
        adaptersProvider.getAdapters().values.flatMap { adapter ->
            adapter.getItemList(null).map { Item(adapter.table, it.idInDatabase, it.idOnServer, it.status) }
        }
    }

    suspend fun update(item: Item) = withContext(AppModule.getIoDispatcher()) {
        // getValue throws for a table name that has no adapter.
        adaptersProvider.getAdapters().getValue(item.table).updateSyncState(item.idInDatabase, item.idOnServer, item.status)
    }

    companion object {
        @JvmStatic
        fun getInstance() = ItemsInteractor(AdaptersProvider.getInstance())
    }
}
