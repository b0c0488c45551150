/*
 * Creates the schema on first open: eleven item tables with identical columns plus the host
 * interaction table. Any version change drops all of them and recreates them, so stored items and
 * history are lost.
 */
package com.server.auditor.ssh.client.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local database: one table per item kind, all with the same columns (the item's fields are
 * the JSON in "content"), and the connection history that the sync fetches.
 */
class LocalDatabase(context: Context) : SQLiteOpenHelper(context, "termius.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in ITEM_TABLES) {
            // Only ssh_keys gets the extra nullable biometric_alias column.
            val biometricAlias = if (table == SSH_KEYS) ", biometric_alias TEXT" else ""
            // id_on_server stays -1 and status 0 until a row's sync state is set; content holds
            // the item's JSON.
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "id_on_server INTEGER NOT NULL DEFAULT -1, status INTEGER NOT NULL DEFAULT 0, " +
                    "updated_at TEXT, is_shared INTEGER NOT NULL DEFAULT 0, content TEXT NOT NULL$biometricAlias)"
            )
        }
        // There is no key or uniqueness here, so the same host may appear more than once.
        db.execSQL("CREATE TABLE $HOST_INTERACTIONS (host_id INTEGER NOT NULL, last_interacted_at TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in ITEM_TABLES + HOST_INTERACTIONS) {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        onCreate(db)
    }

    companion object {
        const val GROUPS = "groups"
        const val HOSTS = "hosts"
        const val IDENTITIES = "identities"
        const val SSH_KEYS = "ssh_keys"
        const val SSH_CERTIFICATES = "ssh_certificates"
        const val PF_RULES = "pf_rules"
        const val TAGS = "tags"
        const val SNIPPETS = "snippets"
        const val KNOWN_HOSTS = "known_hosts"
        const val PROXIES = "proxies"
        const val SNIPPET_PACKAGES = "snippet_packages"
        const val HOST_INTERACTIONS = "host_interactions"
        /**
         * Creation and drop order follow this list; the interaction table is left out because its
         * columns differ.
         */
        val ITEM_TABLES = listOf(
            GROUPS, HOSTS, IDENTITIES, SSH_KEYS, SSH_CERTIFICATES, PF_RULES,
            TAGS, SNIPPETS, KNOWN_HOSTS, PROXIES, SNIPPET_PACKAGES
        )
    }
}
