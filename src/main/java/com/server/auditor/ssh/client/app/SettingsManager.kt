/*
 * Wraps the private "settings" preferences file; getInstance reaches it through the application
 * context, so it can only be called after TermiusApplication.onCreate.
 */
package com.server.auditor.ssh.client.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, in one SharedPreferences file.
 */
class SettingsManager private constructor(private val preferences: SharedPreferences) {
    fun getPreferences(): SharedPreferences = preferences

    companion object {
        @JvmStatic
        fun getInstance() = SettingsManager(
            TermiusApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        )
    }
}
