/*
 * Both fields have defaults, so a missing key decodes as an empty list or null.
 */
package com.lanrator.companion.net

import kotlinx.serialization.Serializable

@Serializable
data class LocationsResponse(
    val locations: List<LocationDto> = emptyList(),
    val latest: LocationDto? = null,
)
