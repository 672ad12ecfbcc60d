package com.lanrator.companion.ui

import java.util.Locale

/** Turns coordinates into a short human place name; null when none is known. */
interface GeocodeLookup {
    suspend fun placeName(lat: Double, lon: Double): String?
}

/**
 * Joins the known address parts, most specific first. Blank parts are skipped, and so is a part
 * that an earlier one already lists between its commas (a full address line usually names its
 * town). Null when nothing is left.
 */
fun formatPlaceName(
    thoroughfare: String?,
    locality: String?,
    adminArea: String?,
    countryName: String?,
): String? {
    val parts = mutableListOf<String>()
    for (part in listOf(thoroughfare, locality, adminArea, countryName)) {
        val text = part?.trim().orEmpty()
        val listed = parts.flatMap { it.split(",") }.any { it.trim().equals(text, ignoreCase = true) }
        if (text.isNotEmpty() && !listed) parts += text
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
}

/**
 * Cache key of a place name: the coordinates rounded to four decimals (about 11 m), so points
 * recorded at the same spot share one lookup.
 */
fun geocodeCacheKey(lat: Double, lon: Double): String =
    String.format(Locale.US, "%.4f,%.4f", lat, lon)
