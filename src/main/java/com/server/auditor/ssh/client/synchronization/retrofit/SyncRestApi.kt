package com.server.auditor.ssh.client.synchronization.retrofit

import com.server.auditor.ssh.client.synchronization.api.models.history.HostInteractionModel
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The sync server's API.
 */
interface SyncRestApi {
    @POST("api/v1/account/devices/{id}/logout/")
    suspend fun logoutSpecificDevice(@Path("id") id: Int): Response<Unit>

    @GET("api/v1/history/connections/")
    suspend fun getHostInteractions(): Response<List<HostInteractionModel>>

    /** The items the desktop app shared for import, each with its "type" (the table) and "content". */
    @GET("api/v1/import/desktop/")
    suspend fun getDesktopImport(): Response<List<JsonObject>>
}
