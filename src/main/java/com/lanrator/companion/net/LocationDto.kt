package com.lanrator.companion.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The single-device location payload. Optional fields that the server omits land here as `null`.
 */
@Serializable
data class LocationDto(
    val lat: Double,
    val lon: Double,
    /** Timestamp as sent by the server; null when absent. */
    val timestamp: String? = null,
    /** Battery level; null when absent. */
    val batt: Int? = null,
    /** Charging state; null when absent. */
    @SerialName("ischarging") val isCharging: Boolean? = null,
)
