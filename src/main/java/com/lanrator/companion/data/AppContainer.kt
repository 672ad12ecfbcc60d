package com.lanrator.companion.data

import android.content.Context
import com.lanrator.companion.tracking.TrackingStateStore

/**
 * Manual dependency container, created once in [LanratorApplication.onCreate]
 * and shared through the application.
 */
class AppContainer(context: Context) {
    val preferences = AppPreferences(context)
    val placeNames = PlaceNameStore(context)
    val fingerprints = FingerprintStore(context)
    val secrets = SecureSecretStore(context)
    /**
     * Seeded with the persisted error and writes each change back, so the last error survives a
     * process restart.
     */
    val trackingState = TrackingStateStore(
        initialError = preferences.lastTrackingError,
        persistError = { preferences.lastTrackingError = it }
    )
}
