/*
 * Keeps two one-way flags in shared preferences; each mark sets its flag to true, and nothing here
 * clears them.
 */
package store

import android.content.SharedPreferences
import com.server.auditor.ssh.client.app.SettingsManager

/**
 * Remembers how far the quick import from the desktop went.
 */
class SettingsStore(private val preferences: SharedPreferences) {
    fun markImportStarted() = preferences.edit().putBoolean(IMPORT_STARTED, true).apply()

    fun markImportCompleted() = preferences.edit().putBoolean(IMPORT_COMPLETED, true).apply()

    companion object {
        private const val IMPORT_STARTED = "desktop_import_started"
        private const val IMPORT_COMPLETED = "desktop_import_completed"

        @JvmStatic
        fun getInstance() = SettingsStore(SettingsManager.getInstance().getPreferences())
    }
}
