/*
 * Sorts a failed Retrofit response into an ApiErrorResult kind by HTTP code, parsing the error
 * body only for 400 and 429. Callers switch on the sealed type.
 */
package com.server.auditor.ssh.client.models

import com.server.auditor.ssh.client.synchronization.api.models.CommonApiErrorResponse
import di.AppModule
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * A failed API response, by kind.
 */
sealed class ApiErrorResult

class BadRequestResponse(private val body: CommonApiErrorResponse?) : ApiErrorResult() {
    /** The parsed error body, or null when it doesn't parse. */
    fun response(): CommonApiErrorResponse? = body
}

data object UnauthorizedResponse : ApiErrorResult()

data object NotFoundResponse : ApiErrorResult()

class ThrottlingErrorResponse(
    private val retryAfter: String?,
    private val body: CommonApiErrorResponse?
) : ApiErrorResult() {
    /** The Retry-After delay in seconds; null when there is none, and a delay equal to [none] counts as none. */
    fun retryAfterSeconds(none: Int): Int? = retryAfter?.trim()?.toIntOrNull()?.takeIf { it != none }

    fun errorMessage(): String? = body?.errorMessage
}

data object ServerErrorResponse : ApiErrorResult()

/** Any other code; the body is left unread. */
class RawErrorResponse(private val errorBody: ResponseBody?) : ApiErrorResult() {
    fun body(): ResponseBody? = errorBody
}

object ResponseErrorMapper {
    fun fromResponse(response: Response<*>): ApiErrorResult = when (response.code()) {
        400 -> BadRequestResponse(parseBody(response))
        // 403 is treated the same as 401.
        401, 403 -> UnauthorizedResponse
        404 -> NotFoundResponse
        // Retry-After is kept raw: " 30 " later gives 30, and an HTTP-date value gives null.
        429 -> ThrottlingErrorResponse(response.headers()["Retry-After"], parseBody(response))
        in 500..599 -> ServerErrorResponse
        else -> RawErrorResponse(response.errorBody())
    }

    /** The error body as an API error; null when it doesn't parse. */
    fun parseBody(response: Response<*>): CommonApiErrorResponse? = try {
        // Reading string() consumes the body, so after a 400 or 429 it can't be read again.
        // Because kotlinx SerializationException extends IllegalArgumentException, malformed JSON
        // yields null.
        response.errorBody()?.string()?.let { AppModule.getJson().decodeFromString(CommonApiErrorResponse.serializer(), it) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
