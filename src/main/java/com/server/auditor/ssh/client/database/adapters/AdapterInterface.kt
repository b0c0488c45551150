package com.server.auditor.ssh.client.database.adapters

/**
 * Reads the rows of a local table as T. M is the API model the rows convert to.
 */
interface AdapterInterface<M, T> {
    /** A null filter reads every row. */
    fun getItemList(sqlFilter: String?): List<T>
}
