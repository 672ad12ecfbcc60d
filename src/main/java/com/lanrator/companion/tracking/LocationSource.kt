package com.lanrator.companion.tracking

import android.location.Location

/** Upper bound on a single fix request. */
internal const val FIX_TIMEOUT_MS = 20_000L

/**
 * Source of the device's current location. [currentLocation] asks for one fresh
 * fix (suspending until it is available, or until the request times out or fails);
 * [isAvailable] reports whether the source can plausibly produce a fix right now.
 */
interface LocationSource {
    /**
     * Null means no fix: the request timed out, failed or produced nothing. Callers must handle
     * this case.
     */
    suspend fun currentLocation(): Location?
    fun isAvailable(): Boolean
}
