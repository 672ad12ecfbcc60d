/*
 * Builds a reverse-geocoding GET for one coordinate pair, runs it with OkHttp's synchronous
 * execute, and reduces the JSON's address object to the four parts that formatPlaceName joins.
 * Each address part is taken from the first of several possible field names that is present.
 */
package com.lanrator.companion.ui

import com.lanrator.companion.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [GeocodeLookup] backed by Nominatim's reverse geocoding (`GET /reverse?format=jsonv2`).
 * A non-2xx answer or one without an address gives null; network and parse errors are thrown
 * to the caller ([FallbackGeocodeLookup] turns them into null).
 */
class NominatimGeocoderLookup(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build(),
) : GeocodeLookup {
    /**
     * Coordinates go in as Kotlin's Double.toString text, e.g. 48.1 becomes "48.1".
     * addressdetails=1 asks for the address breakdown that parse reads.
     */
    override suspend fun placeName(lat: Double, lon: Double): String? {
        // trimEnd('/') keeps a base ending in a slash from producing "//reverse". toHttpUrl throws
        // on a malformed base URL.
        val url = "${baseUrl.trimEnd('/')}/reverse".toHttpUrl().newBuilder()
            .addQueryParameter("format", "jsonv2")
            .addQueryParameter("lat", lat.toString())
            .addQueryParameter("lon", lon.toString())
            .addQueryParameter("addressdetails", "1")
            .build()
        // Nominatim's usage policy asks every application to name itself.
        val request = Request.Builder().url(url)
            .header("User-Agent", "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}")
            .build()
        // use closes the response on every path. A non-2xx answer gives null without reading the
        // body, and a missing body becomes an empty string.
        return client.newCall(request).execute().use { response ->
            if (response.isSuccessful) parse(response.body?.string().orEmpty()) else null
        }
    }

    private fun parse(body: String): String? {
        // No "address" key gives null. A body that is not a JSON object, or an address that is not
        // one, throws instead.
        val address = Json.parseToJsonElement(body).jsonObject["address"]?.jsonObject ?: return null
        // The first listed name with a non-null primitive wins, e.g. no "road" but a "footway"
        // gives the footway. A JSON null counts as absent.
        fun field(vararg names: String) =
            names.firstNotNullOfOrNull { address[it]?.jsonPrimitive?.contentOrNull }
        // For example, road "Main St", town "Springfield" and no state give "Main St, Springfield,
        // <country>".
        return formatPlaceName(
            thoroughfare = field("road", "pedestrian", "footway", "path"),
            locality = field("city", "town", "village", "hamlet", "suburb"),
            adminArea = field("state"),
            countryName = field("country"),
        )
    }

    companion object {
        /**
         * Callers such as tests can pass another base URL to the constructor.
         */
        const val DEFAULT_BASE_URL = "https://nominatim.openstreetmap.org"
    }
}
