/*
 * Declares what the UI layer reads and changes: preferences, per-host pins, secret and session
 * storage, and tracking status. Some members have defaults: a fresh in-memory place cache, a fixed
 * SYSTEM theme flow, and no-op setThemeMode and clearNeedsReauth. A minimal implementation can
 * therefore skip them.
 */
package com.lanrator.companion.ui

import com.lanrator.companion.data.InMemoryPlaceNameCache
import com.lanrator.companion.data.PlaceNameCache
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.tracking.TrackingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface AppViewModelState {
    // --- preferences ---
    var instanceUrl: String?
    var username: String?
    var intervalSeconds: Int
    var accuracyThresholdM: Int
    val startTrackingOnBoot: StateFlow<Boolean>
    /**
     * The default getter builds a new cache on each read, so entries do not persist between reads.
     */
    val placeNameCache: PlaceNameCache get() = InMemoryPlaceNameCache()
    val themeMode: StateFlow<ThemeMode> get() = MutableStateFlow(ThemeMode.SYSTEM)

    fun setStartTrackingOnBoot(on: Boolean)

    fun setThemeMode(mode: ThemeMode) {}

    fun clearSession()

    // --- fingerprints ---
    fun pinFor(host: String): String?

    fun storePin(host: String, sha256: String)

    fun clearPin(host: String)

    // --- secrets ---
    fun secret(): String?

    fun storeSecret(secret: String)

    fun session(): String?

    fun storeSession(value: String)

    fun clearSecrets()

    // --- tracking ---
    val trackingStatus: StateFlow<TrackingStatus>

    fun setTracking(on: Boolean)

    fun clearNeedsReauth() {}
}
