/*
 * Turns a stored or given API key into a Retrofit client for SyncRestApi. Each call builds a new
 * Retrofit instance over an OkHttp client derived from one shared client, adding an interceptor
 * that stamps the Authorization header on every request. The base URL is read at build time, so a
 * changed setting affects only clients built after the change.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SettingsManager
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds sync API clients that sign each request with an account's API key. The server's address
 * is the "sync_base_url" setting, else the string resource of that name.
 */
class SyncRestApiClientFactory(private val json: Json) {
    // Clients share its connection pool and threads.
    private val httpClient = OkHttpClient()

    /** Null when no account is stored. */
    fun createAuthenticatedRestApiClient(): SyncRestApi? =
        TermiusStorage.getInstance().apiKey?.let { createCustomApiKeyApiClient(it) }

    /**
     * The key is captured by the interceptor, so a client keeps the key it was built with. For
     * example, username u and key k send "ApiKey u:k".
     */
    fun createCustomApiKeyApiClient(apiKey: ApiKey): SyncRestApi {
        val client = httpClient.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "ApiKey ${apiKey.username}:${apiKey.key}")
                        .build()
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SyncRestApi::class.java)
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", so the setting has to keep its
     * trailing slash.
     */
    private fun baseUrl(): String = SettingsManager.getInstance().getPreferences().getString(BASE_URL, null)
        ?: TermiusApplication.getAppContext().getString(R.string.sync_base_url)

    companion object {
        const val BASE_URL = "sync_base_url"
    }
}
