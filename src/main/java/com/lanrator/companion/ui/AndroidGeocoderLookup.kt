package com.lanrator.companion.ui

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [android.location.Geocoder]-backed [GeocodeLookup]. From API 33 the
 * asynchronous API is used, wrapped in a cancellable suspend call bounded by
 * a timeout; below that the synchronous API is called directly.
 */
class AndroidGeocoderLookup(context: Context) : GeocodeLookup {
    /**
     * The Geocoder is built once with the locale that is the default at construction time.
     */
    private val geocoder = Geocoder(context, Locale.getDefault())

    override suspend fun placeName(lat: Double, lon: Double): String? {
        // With no geocoder backend present, the call returns null without making a request.
        if (!Geocoder.isPresent()) return null
        return try {
            val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                placeNameAsync(lat, lon)
            } else {
                @Suppress("DEPRECATION")
                placeNameSync(lat, lon)
            }
            address?.let { formatAddress(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A timeout or a thrown Geocoder error means "no usable name".
            null
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun placeNameAsync(lat: Double, lon: Double): Address? {
        // On timeout this gives null instead of throwing, and it cancels the inner wait.
        val addresses = withTimeoutOrNull(GEOCODER_TIMEOUT_MS) {
            suspendCancellableCoroutine<List<Address>> { continuation ->
                geocoder.getFromLocation(
                    lat,
                    lon,
                    1,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            // The isActive check drops a callback that arrives after a timeout or
                            // cancellation, so the continuation is never resumed twice.
                            if (continuation.isActive) continuation.resume(addresses)
                        }

                        override fun onError(errorMessage: String?) {
                            // An error becomes an empty list, so the caller gets null instead of
                            // an exception.
                            if (continuation.isActive) continuation.resume(emptyList())
                        }
                    },
                )
            }
        }
        return addresses?.firstOrNull()
    }

    @Suppress("DEPRECATION")
    private fun placeNameSync(lat: Double, lon: Double): Address? =
        geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()

    private fun formatAddress(address: Address): String? =
        formatPlaceName(
            thoroughfare = address.getAddressLine(0)
                .takeIf { address.maxAddressLineIndex >= 0 },
            locality = address.locality,
            adminArea = address.adminArea,
            countryName = address.countryName,
        )

    private companion object {
        const val GEOCODER_TIMEOUT_MS = 10_000L
    }
}
