package com.lanrator.companion.net

/**
 * What [CertificateProbe] learned about a server's leaf certificate. It is pure data (no
 * Android types), so the presentation layer can render it without touching the network.
 */
data class CertificateInfo(
    /** Host the probe connected to. */
    val host: String,
    val port: Int,
    /** SHA-256 fingerprint of the leaf certificate. */
    val sha256: String,
    /** Full subject distinguished name, e.g. `CN=server.example`. */
    val subject: String,
    /** Full issuer distinguished name. */
    val issuer: String,
    /** Validity window, milliseconds since the epoch. */
    val notBefore: Long,
    val notAfter: Long,
    /** Whether the platform's default trust manager accepts this chain. */
    val trustedByPlatform: Boolean = false,
)
