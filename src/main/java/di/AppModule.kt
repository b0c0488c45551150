/*
 * Holds one JSON instance and one API client factory for the whole process, created when the
 * object first loads. The JSON ignores unknown keys, so server fields the models do not declare do
 * not fail decoding.
 */
package di

import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApiClientFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

/**
 * The services the app shares: JSON, the IO dispatcher and the sync API clients.
 */
object AppModule {
    private val json = Json { ignoreUnknownKeys = true }
    private val apiClientFactory = SyncRestApiClientFactory(json)

    @JvmStatic
    fun getJson(): Json = json

    @JvmStatic
    fun getIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    @JvmStatic
    fun getApiClientFactory(): SyncRestApiClientFactory = apiClientFactory

    /**
     * Builds a new client on every call, or returns null when no API key is stored.
     */
    @JvmStatic
    fun getAccountApi(): SyncRestApi? = apiClientFactory.createAuthenticatedRestApiClient()

    /**
     * Returns exactly what getAccountApi returns.
     */
    @JvmStatic
    fun getUserApi(): SyncRestApi? = getAccountApi()
}
