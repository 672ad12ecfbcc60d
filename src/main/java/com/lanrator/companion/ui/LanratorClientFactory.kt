package com.lanrator.companion.ui

import com.lanrator.companion.net.LanratorSession

/**
 * Builds a session-holding Lanrator client for a base URL and pinned fingerprint.
 */
fun interface LanratorClientFactory {
    /**
     * initialSession may be null, which creates the client without a session.
     */
    fun create(baseUrl: String, pinnedSha256: String, initialSession: String?): LanratorSession
}
