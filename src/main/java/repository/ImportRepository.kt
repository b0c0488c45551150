/*
 * Fetches the items the desktop app shared and stores them. fetchDesktopItems turns every outcome
 * into a Result: an Items list for a successful response with a body, and an Error message
 * otherwise. save adds one item to the table its type names. Both run on the IO dispatcher.
 */
package repository

import com.server.auditor.ssh.client.models.ResponseErrorMapper
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import di.AdaptersProvider
import di.AppModule
import java.io.IOException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Takes the items the desktop app shared from the server and stores them in the local database.
 */
class ImportRepository(private val apiClient: SyncRestApi?) {

    sealed class Result {
        data class Items(val items: List<JsonObject>) : Result()
        data class Error(val message: String) : Result()
    }

    suspend fun fetchDesktopItems(): Result = withContext(AppModule.getIoDispatcher()) {
        // With no signed-in account, returns an Error without sending a request.
        val api = apiClient ?: return@withContext Result.Error("No account is signed in")
        try {
            val response = api.getDesktopImport()
            val items = response.body()
            if (response.isSuccessful && items != null) {
                Result.Items(items)
            } else {
                // Prefers the server's own error message; failing that, the HTTP code is used, as
                // in "Import failed (404)".
                val error = ResponseErrorMapper.parseBody(response)?.errorMessage
                Result.Error(error ?: "Import failed (${response.code()})")
            }
        } catch (e: IOException) {
            Result.Error(e.message ?: e.toString())
        }
    }

    /** Adds an item ({"type": its table, "content": its fields}) as new, to be uploaded; other kinds are skipped. */
    suspend fun save(item: JsonObject) = withContext(AppModule.getIoDispatcher()) {
        // An item whose type names no adapter table is skipped, and save returns null for it.
        val table = item["type"]?.jsonPrimitive?.content
        // Throws when a known type has no content, or when content is not an object.
        AdaptersProvider.getInstance().getAdapters()[table]?.add(item.getValue("content").jsonObject, status = 1)
    }
}
