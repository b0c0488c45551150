/*
 * Declares the sync server's HTTP endpoints for Retrofit, with paths relative to the base URL set
 * by the client factory. Every call is a suspend function returning Response, so an HTTP error
 * status comes back as a code and an error body rather than an exception, while a network failure
 * throws IOException. Bodies pass through the kotlinx JSON converter both ways.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.EntityChangePasswordModel
import com.server.auditor.ssh.client.synchronization.api.models.history.HostInteractionModel
import kotlinx.serialization.json.JsonObject
import personalkeys.PersonalKeySet
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The sync server's API.
 */
interface SyncRestApi {
    /**
     * The device id fills the {id} path segment, and a success carries no body.
     */
    @POST("api/v1/account/devices/{id}/logout/")
    suspend fun logoutSpecificDevice(@Path("id") id: Int): Response<Unit>

    @GET("api/v1/history/connections/")
    suspend fun getHostInteractions(): Response<List<HostInteractionModel>>

    /** The items the desktop app shared for import, each with its "type" (the table) and "content". */
    @GET("api/v1/import/desktop/")
    suspend fun getDesktopImport(): Response<List<JsonObject>>

    @POST("api/v1/account/crypto_specs/regenerate/")
    suspend fun regenerateCryptoSpec(): Response<ApiKey>

    @GET("api/v1/account/personal_key_set/")
    suspend fun getPersonalKeySet(): Response<PersonalKeySet>

    @POST("api/v1/account/change_password/")
    suspend fun changePassword(@Body body: ChangePasswordModel): Response<Unit>

    /**
     * Takes the same body as changePassword on the v4.1 path; SyncServiceHelper sends it with
     * empty private data.
     */
    @POST("api/v4.1/account/change_password/")
    suspend fun authDevicePassword(@Body body: ChangePasswordModel): Response<Unit>

    @GET("api/v1/account/profile/")
    suspend fun getUserProfile(): Response<ApiKey>

    /**
     * The response holds the same model with server and local ids, so the caller can map each item
     * back to its row.
     */
    @POST("api/v1/sync/bulk/")
    suspend fun bulkSync(@Body items: List<EntityChangePasswordModel>): Response<List<EntityChangePasswordModel>>
}
