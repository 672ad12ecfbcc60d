package com.lanrator.companion.ui

import com.lanrator.companion.net.CertificateInfo

/**
 * Connects to (host, port) and returns the presented certificate's derived
 * values.
 */
fun interface CertificateProbeFn {
    /**
     * This is not a suspend function, so a coroutine caller waits for the whole connection.
     */
    fun probe(host: String, port: Int): CertificateInfo
}
