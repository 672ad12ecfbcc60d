package com.lanrator.companion.ui

import java.text.DateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date

/** Text for times shown on the screens. */
object Format {
    /** Epoch milliseconds as local date and time; a dash when there is none yet. */
    fun time(epochMs: Long?): String =
        epochMs?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "—"

    /**
     * A server timestamp (ISO-8601 with a zone or offset) in local date and time. Text in any
     * other form is shown as the server sent it.
     */
    fun serverTime(timestamp: String?): String {
        if (timestamp.isNullOrBlank()) return "Unknown time"
        val instant = runCatching { Instant.parse(timestamp) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(timestamp).toInstant() }.getOrNull()
            ?: return timestamp
        return time(instant.toEpochMilli())
    }
}
