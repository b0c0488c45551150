/*
 * Creates one ItemDBAdapter per item table when constructed and hands them out by table name. The
 * groups table gets an adapter that builds GroupDBModel rows, and every other table gets one that
 * builds plain SyncableModel rows. The map's groups entry is that same groups instance, so
 * getGroupDBAdapter and getAdapters share one adapter. The sync helper is created on first use and
 * given this provider, which it asks for adapters during bulk sync.
 */
package di

import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.database.LocalDatabase
import com.server.auditor.ssh.client.database.adapters.ItemDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.SyncableModel
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.EntityChangePasswordModel

/**
 * The adapters of the local database's item tables, and the sync service over them.
 */
class AdaptersProvider(database: LocalDatabase) {
    private val groups = ItemDBAdapter<EntityChangePasswordModel, GroupDBModel>(database, LocalDatabase.GROUPS, ::GroupDBModel)
    /**
     * associateWith keeps the order of ITEM_TABLES, and a repeated table name keeps a single
     * entry.
     */
    private val adapters = LocalDatabase.ITEM_TABLES.associateWith { table ->
        if (table == LocalDatabase.GROUPS) groups
        else ItemDBAdapter<EntityChangePasswordModel, SyncableModel>(database, table, ::SyncableModel)
    }
    /**
     * Kotlin's default lazy is synchronized, so threads all share one helper, built on first
     * access.
     */
    private val serviceHelper by lazy { SyncServiceHelper(this) }

    /** Every item table's adapter, keyed by its table name. */
    fun getAdapters(): Map<String, ItemDBAdapter<EntityChangePasswordModel, out SyncableModel>> = adapters

    fun getGroupDBAdapter() = groups

    fun getHostDBAdapter() = adapter(LocalDatabase.HOSTS)

    fun getIdentityDBAdapter() = adapter(LocalDatabase.IDENTITIES)

    fun getSshKeyDBAdapter() = adapter(LocalDatabase.SSH_KEYS)

    fun getSshCertificateDBAdapter() = adapter(LocalDatabase.SSH_CERTIFICATES)

    fun getPFRulesDBAdapter() = adapter(LocalDatabase.PF_RULES)

    fun getTagDBAdapter() = adapter(LocalDatabase.TAGS)

    fun getSnippetDBAdapter() = adapter(LocalDatabase.SNIPPETS)

    fun getKnownHostsDBAdapter() = adapter(LocalDatabase.KNOWN_HOSTS)

    fun getProxyDBAdapter() = adapter(LocalDatabase.PROXIES)

    fun getSnippetPackageDBAdapter() = adapter(LocalDatabase.SNIPPET_PACKAGES)

    fun getSyncServiceHelper(): SyncServiceHelper = serviceHelper

    /**
     * getValue throws NoSuchElementException for a table that is not in ITEM_TABLES.
     */
    private fun adapter(table: String) = adapters.getValue(table)

    companion object {
        // Returns the provider the application holds rather than building a new one.
        @JvmStatic
        fun getInstance(): AdaptersProvider = TermiusApplication.instance.adaptersProvider
    }
}
