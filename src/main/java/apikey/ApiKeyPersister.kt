/*
 * Stores an account's API key in SharedPreferences as JSON under "api_key", where
 * TermiusStorage.apiKey reads it back.
 */
package apikey

import android.content.SharedPreferences
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import di.AppModule

object ApiKeyPersister {
    const val API_KEY = "api_key"

    @JvmStatic
    fun save(storage: SharedPreferences, apiKey: ApiKey) {
        storage.edit().putString(API_KEY, AppModule.getJson().encodeToString(ApiKey.serializer(), apiKey)).apply()
    }
}
