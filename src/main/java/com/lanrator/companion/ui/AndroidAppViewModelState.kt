/*
 * Implements AppViewModelState by forwarding every member to the AppContainer, with no state of
 * its own. Preferences backs the URL, username, interval, accuracy threshold, boot flag and theme.
 * Fingerprints backs the per-host pins, secrets backs the secret and session, and trackingState
 * backs the status flow and the tracking and reauth calls. Reads therefore always show the
 * container's current values, and writes go straight through.
 */
package com.lanrator.companion.ui

import com.lanrator.companion.data.AppContainer
import com.lanrator.companion.data.PlaceNameCache
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.tracking.TrackingStatus
import kotlinx.coroutines.flow.StateFlow

internal class AndroidAppViewModelState(
    private val container: AppContainer,
) : AppViewModelState {
    /**
     * The flows are taken from the container once, at construction; later changes arrive through
     * these same flow objects.
     */
    override val startTrackingOnBoot: StateFlow<Boolean> =
        container.preferences.startTrackingOnBootFlow
    override val placeNameCache: PlaceNameCache = container.placeNames
    override val themeMode: StateFlow<ThemeMode> = container.preferences.themeModeFlow
    override val trackingStatus: StateFlow<TrackingStatus> = container.trackingState.status

    /**
     * Each get and set reaches preferences on every access, so nothing is cached in this class.
     */
    override var instanceUrl: String?
        get() = container.preferences.instanceUrl
        set(value) {
            container.preferences.instanceUrl = value
        }
    override var username: String?
        get() = container.preferences.username
        set(value) {
            container.preferences.username = value
        }
    override var intervalSeconds: Int
        get() = container.preferences.intervalSeconds
        set(value) {
            container.preferences.intervalSeconds = value
        }
    override var accuracyThresholdM: Int
        get() = container.preferences.accuracyThresholdM
        set(value) {
            container.preferences.accuracyThresholdM = value
        }

    override fun setStartTrackingOnBoot(on: Boolean) {
        container.preferences.startTrackingOnBoot = on
    }

    override fun setThemeMode(mode: ThemeMode) {
        container.preferences.themeMode = mode
    }

    /**
     * Only preferences' session data is cleared here; the secrets store keeps its own session
     * until clearSecrets runs.
     */
    override fun clearSession() = container.preferences.clearSession()

    override fun pinFor(host: String): String? = container.fingerprints.pinFor(host)

    override fun storePin(host: String, sha256: String) =
        container.fingerprints.store(host, sha256)

    override fun clearPin(host: String) = container.fingerprints.clear(host)

    override fun secret(): String? = container.secrets.secret()

    override fun storeSecret(secret: String) = container.secrets.store(secret)

    override fun session(): String? = container.secrets.session()

    override fun storeSession(value: String) = container.secrets.storeSession(value)

    /**
     * Both the stored secret and the stored session are removed, so a later secret() or session()
     * read goes back to the secrets store after both clears.
     */
    override fun clearSecrets() {
        container.secrets.clear()
        container.secrets.clearSession()
    }

    override fun setTracking(on: Boolean) = container.trackingState.setTracking(on)

    override fun clearNeedsReauth() = container.trackingState.clearNeedsReauth()
}
