package com.lanrator.companion.ui

import com.lanrator.companion.net.LanratorSession

/**
 * Builds a session-holding Lanrator client for a base URL and pinned fingerprint.
 */
fun interface LanratorClientFactory {
    /**
     * pin and session may be null: no pinned fingerprint, no session.
     */
    fun create(baseUrl: String, pin: String?, session: String?): LanratorSession
}
