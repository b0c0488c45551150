/*
 * Sends a logout request for one device id and reduces the outcome to a SyncResult. logoutDevice
 * gets an authenticated client from the factory and runs the call on the IO dispatcher. Any
 * successful HTTP status becomes Success. Other responses go through ResponseErrorMapper and then
 * handleError, which picks a result by error type and by whether a usable message or retry delay
 * is present. Thrown exceptions become NetworkError or Error, and coroutine cancellation is passed
 * on.
 */
package sync.api

import com.server.auditor.ssh.client.models.ApiErrorResult
import com.server.auditor.ssh.client.models.BadRequestResponse
import com.server.auditor.ssh.client.models.NotFoundResponse
import com.server.auditor.ssh.client.models.RawErrorResponse
import com.server.auditor.ssh.client.models.ResponseErrorMapper
import com.server.auditor.ssh.client.models.ServerErrorResponse
import com.server.auditor.ssh.client.models.ThrottlingErrorResponse
import com.server.auditor.ssh.client.models.UnauthorizedResponse
import com.server.auditor.ssh.client.synchronization.api.models.CommonApiErrorResponse
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApiClientFactory
import di.AppModule
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/**
 * Logs out a specific device through the authenticated sync REST API.
 */
class LogoutRepository(
    private val restApiClientFactory: SyncRestApiClientFactory
) {
    /**
     * Every outcome of logoutDevice is one of these cases, so callers can branch exhaustively with
     * when.
     */
    sealed class SyncResult {
        data object Success : SyncResult()
        data object UnknownError : SyncResult()
        data object NetworkError : SyncResult()
        data object NotFound : SyncResult()
        data class Error(val exception: Exception) : SyncResult()
        data class Failed(val message: String) : SyncResult()
        data class ThrottlingError(val seconds: Int) : SyncResult()
    }

    suspend fun logoutDevice(id: Int): SyncResult {
        // With no authenticated client, no request is made and the result is UnknownError.
        val apiClient = restApiClientFactory.createAuthenticatedRestApiClient()
            ?: return SyncResult.UnknownError
        // IOException must be caught before Exception, or network failures would be reported as
        // Error; cancellation is rethrown. Exceptions thrown while mapping an error response also
        // land in these catch blocks.
        return try {
            // The API call runs on the IO dispatcher and resumes in the caller's context with the
            // response.
            val response = withContext(AppModule.getIoDispatcher()) {
                apiClient.logoutSpecificDevice(id)
            }
            return if (response.isSuccessful) {
                SyncResult.Success
            } else {
                // Any non-successful status is first converted to a typed ApiErrorResult and then
                // classified by handleError.
                handleError(ResponseErrorMapper.fromResponse(response))
            }
        } catch (networkError: IOException) {
            SyncResult.NetworkError
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            SyncResult.Error(exception)
        }
    }

    private fun handleError(apiErrorResult: ApiErrorResult): SyncResult {
        // Server errors and unauthorized responses are not told apart, and both yield
        // UnknownError.
        return when (apiErrorResult) {
            is ServerErrorResponse, is UnauthorizedResponse -> SyncResult.UnknownError
            is NotFoundResponse -> {
                SyncResult.NotFound
            }

            is ThrottlingErrorResponse -> {
                // A non-null retry delay wins; only without one does the error message decide
                // between Failed and UnknownError.
                val seconds = apiErrorResult.retryAfterSeconds(-1)
                if (seconds != null) {
                    SyncResult.ThrottlingError(seconds)
                } else {
                    val message = apiErrorResult.errorMessage()
                    if (message.isNullOrBlank()) {
                        SyncResult.UnknownError
                    } else {
                        SyncResult.Failed(message)
                    }
                }
            }

            is BadRequestResponse -> {
                // Failed is returned only when the bad-request body was parsed and carries a
                // message; otherwise the result is UnknownError.
                val response = apiErrorResult.response()
                if (response != null) {
                    val errorMessage = response.errorMessage
                    if (errorMessage != null) {
                        SyncResult.Failed(errorMessage)
                    } else {
                        SyncResult.UnknownError
                    }
                } else {
                    SyncResult.UnknownError
                }
            }

            is RawErrorResponse -> {
                // A body that cannot be parsed as an API error is treated as an unknown error.
                val response = try {
                    val json = AppModule.getJson()
                    val body = apiErrorResult.body()?.string() ?: ""
                    // kotlinx.serialization's SerializationException extends
                    // IllegalArgumentException, so a malformed body is caught below and becomes
                    // null.
                    json.decodeFromString(CommonApiErrorResponse.serializer(), body)
                } catch (exception: IllegalArgumentException) {
                    null
                }
                // A parsed body without an errorMessage yields UnknownError.
                val errorMessage = response?.errorMessage
                if (errorMessage != null) {
                    SyncResult.Failed(errorMessage)
                } else {
                    SyncResult.UnknownError
                }
            }
        }
    }
}
