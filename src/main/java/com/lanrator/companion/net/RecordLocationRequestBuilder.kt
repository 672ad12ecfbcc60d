package com.lanrator.companion.net

import kotlinx.serialization.json.Json

/** Builds the headers and JSON body of an outgoing location report. */
object RecordLocationRequestBuilder {
    /** encodeDefaults = false so fields left at their default values are omitted from the JSON. */
    val json: Json = Json {
        // Turning this on would add every defaulted LocationReport field to each request body.
        encodeDefaults = false
    }

    /** The auth headers for the given credentials. */
    fun headers(
        username: String,
        secret: String,
    ): Map<String, String> = mapOf("username" to username, "secret" to secret)

    /** Serializes [report] to JSON. */
    fun body(report: LocationReport): String = json.encodeToString(LocationReport.serializer(), report)
}
