package com.lanrator.companion.tracking

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [LocationSource] backed by Google Play Services' fused location provider, which
 * blends GPS, Wi-Fi, and cell positioning for the best fix available indoors and out.
 */
class FusedLocationSource(context: Context) : LocationSource {

    private val client = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Returns null if no fix arrives within FIX_TIMEOUT_MS (20 s), if the request fails, or if the
     * provider succeeds without a location.
     */
    override suspend fun currentLocation(): Location? =
        withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                client
                    .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                    .addOnSuccessListener { location -> continuation.resume(location) }
                    .addOnFailureListener { continuation.resume(null) }
            }
        }

    /**
     * Always true, because the factory creates this source only after Play Services reports
     * SUCCESS.
     */
    override fun isAvailable(): Boolean = true
}
