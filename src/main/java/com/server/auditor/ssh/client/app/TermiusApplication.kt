/*
 * Owns the database, the adapters on top of it and the account storage, each built lazily on first
 * access. onCreate publishes the instance, so the static getters fail until it has run.
 */
package com.server.auditor.ssh.client.app

import android.app.Application
import android.content.Context
import com.server.auditor.ssh.client.database.LocalDatabase
import di.AdaptersProvider

/**
 * The application. It holds the app-wide instances, so each start of the app gets its own.
 */
class TermiusApplication : Application() {
    val database by lazy { LocalDatabase(this) }
    val adaptersProvider by lazy { AdaptersProvider(database) }
    val storage by lazy { TermiusStorage(getSharedPreferences("termius_storage", Context.MODE_PRIVATE)) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: TermiusApplication
            private set

        @JvmStatic
        fun getAppContext(): Context = instance
    }
}
