/*
 * Finds a device location through the platform location manager, returning null when no provider
 * is enabled or no fix arrives in time. It first tries the freshest cached fix among enabled
 * providers, using an age limit taken from the interval setting on each call. Otherwise it asks
 * one provider for live updates and suspends until the first fix or a timeout.
 */
package com.lanrator.companion.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [LocationSource] backed by Android's platform [LocationManager], with no dependency on
 * Google Play Services.
 */
class PlatformLocationSource(
    context: Context,
    private val intervalSeconds: () -> Int,
    private val clock: () -> Long = System::currentTimeMillis,
) : LocationSource {

    /**
     * Taken from the application context, so this object does not keep the passed context itself.
     */
    private val manager: LocationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** True when the device exposes any platform location provider at all. */
    override fun isAvailable(): Boolean =
        manager.allProviders.isNotEmpty()

    @SuppressLint("MissingPermission")
    override suspend fun currentLocation(): Location? {
        // Keeps the order of PROVIDERS, so providers.first() later prefers GPS, then network, then
        // passive.
        val providers = PROVIDERS.filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) return null

        // Freshest cached fix across enabled providers wins (no battery cost).
        val cached = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        LastKnownFix.freshest(cached, clock(), LastKnownFix.maxAgeMs(intervalSeconds())) { it.time }
            ?.let { return it }

        // No fresh-enough cache: request a single fix with a bounded wait so we never block forever.
        return withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Unregisters before resuming, so later callbacks cannot resume the same
                        // continuation a second time, which would throw.
                        manager.removeUpdates(this)
                        continuation.resume(location)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                    override fun onProviderEnabled(provider: String) = Unit

                    override fun onProviderDisabled(provider: String) = Unit
                }
                // Also runs when withTimeoutOrNull cancels the wait, so a timed-out request stops
                // updates instead of leaving the listener registered.
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                // Callbacks are delivered on the main looper, so the calling coroutine's thread
                // does not need a looper.
                manager.requestLocationUpdates(
                    providers.first(),
                    FallbackFixRequest.MIN_TIME_MS,
                    FallbackFixRequest.MIN_DISTANCE_M,
                    listener,
                    Looper.getMainLooper(),
                )
            }
        }
    }

    private companion object {
        val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
    }
}
