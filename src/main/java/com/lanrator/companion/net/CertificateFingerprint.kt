package com.lanrator.companion.net

import java.security.MessageDigest
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

/** Certificate-fingerprint helpers. */
object CertificateFingerprint {
    /** SHA-256 over a certificate's DER encoding, formatted as uppercase colon-delimited hex. */
    @Throws(CertificateEncodingException::class)
    fun sha256(certificate: X509Certificate): String =
        sha256(certificate.encoded)

    fun sha256(der: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // 32 digest bytes become 32 hex pairs joined by 31 colons, 95 characters in all. %02X
        // prints a negative Byte as unsigned, so -1 becomes FF.
        return format(digest)
    }

    /** Format raw digest bytes as uppercase colon-delimited hex, e.g. `AB:CD:01:...`. */
    fun format(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(it) }

    /** Normalize a fingerprint string for comparison: strips colons/spaces, uppercases. */
    fun normalize(fingerprint: String): String =
        fingerprint.replace(":", "").replace(" ", "").trim().uppercase()

    /** True when two fingerprints refer to the same certificate ignoring separator/case noise. */
    fun matches(presented: String, pinned: String): Boolean =
        normalize(presented) == normalize(pinned)
}
