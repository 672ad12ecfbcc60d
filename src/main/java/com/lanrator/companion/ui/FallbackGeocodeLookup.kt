package com.lanrator.companion.ui

import java.util.concurrent.CancellationException

/**
 * Tries [primary] first, then [fallback] when the primary yields no name or
 * fails. Errors other than cancellation degrade to null.
 */
class FallbackGeocodeLookup(
    private val primary: GeocodeLookup,
    private val fallback: GeocodeLookup,
) : GeocodeLookup {
    /**
     * The fallback runs when primary returns null or throws. A non-null primary result is returned
     * without calling the fallback.
     */
    override suspend fun placeName(lat: Double, lon: Double): String? =
        try {
            primary.placeName(lat, lon)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        } ?: try {
            fallback.placeName(lat, lon)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
}
