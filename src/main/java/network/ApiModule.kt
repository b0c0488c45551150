/*
 * Single access point to the authenticated sync API client; callers must handle the null case.
 */
package network

import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import di.AppModule

object ApiModule {
    /** The stored account's sync API client; null when no account is stored. */
    @JvmStatic
    fun getApiClient(): SyncRestApi? = AppModule.getApiClientFactory().createAuthenticatedRestApiClient()
}
