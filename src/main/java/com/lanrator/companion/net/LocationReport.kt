/*
 * Serializable position fix; only lat and lon are required, and isCharging maps to the JSON key
 * ischarging.
 */
package com.lanrator.companion.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationReport(
    val lat: Double,
    val lon: Double,
    val acc: Double? = null,
    val batt: Int? = null,
    @SerialName("ischarging") val isCharging: Boolean? = null,
)
