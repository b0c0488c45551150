/*
 * Turns ISO-8601 text with an offset into a Date, giving null instead of throwing for anything
 * else.
 */
package util

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Date

object DateUtils {
    /** Parses an ISO-8601 date with an offset, such as "2024-05-01T10:00:00Z"; null when it isn't one. */
    fun parse(value: String): Date? = try {
        Date.from(OffsetDateTime.parse(value).toInstant())
    } catch (e: DateTimeParseException) {
        null
    }

    /**
     * Null input gives null without parsing.
     */
    fun parseInteractionDate(value: String?): Date? = value?.let { parse(it) }
}
