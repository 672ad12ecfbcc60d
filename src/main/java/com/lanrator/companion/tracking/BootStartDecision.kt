package com.lanrator.companion.tracking

/** Decides whether tracking should resume after a device reboot. Only resume
 *  when the persisted auto-start setting is on, a server is configured, and
 *  credentials exist. */
object BootStartDecision {
    fun shouldStartTrackingOnBoot(
        settingEnabled: Boolean,
        serverUrl: String?,
        hasCredentials: Boolean,
    ): Boolean {
        if (!settingEnabled) return false
        // A null, empty or whitespace-only URL counts as no server configured, so tracking does
        // not resume on boot.
        if (serverUrl.isNullOrBlank()) return false
        if (!hasCredentials) return false
        return true
    }
}
