/*
 * Checks address normalization, host and port extraction, and the fingerprint format and
 * comparison against fixed expected values.
 */
package com.lanrator.companion.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LanratorUrlTest {
    @Test
    fun normalizeAddsHttpsTrimsAndRefusesPlainHttp() {
        assertEquals("https://lanrator.example", LanratorUrl.normalize("  lanrator.example/ "))
        assertEquals("https://lanrator.example:8443/base", LanratorUrl.normalize("https://lanrator.example:8443/base/"))
        // Plain http, blank input and a scheme with no host all give null.
        assertNull(LanratorUrl.normalize("http://lanrator.example"))
        assertNull(LanratorUrl.normalize("   "))
        assertNull(LanratorUrl.normalize("https://"))
    }

    @Test
    fun hostAndPortComeFromTheNormalizedAddress() {
        // host and port accept input that is not normalized yet; with no port given, 443 is used.
        assertEquals("lanrator.example", LanratorUrl.host("lanrator.example:8443"))
        assertEquals(8443, LanratorUrl.port("lanrator.example:8443"))
        assertEquals(443, LanratorUrl.port("lanrator.example"))
        assertNull(LanratorUrl.host("http://lanrator.example"))
    }
}

/**
 * The fingerprint is uppercase hex pairs joined by colons.
 */
class CertificateFingerprintTest {
    @Test
    fun sha256IsUppercaseColonSeparatedHex() {
        // SHA-256 of no bytes.
        assertEquals(
            "E3:B0:C4:42:98:FC:1C:14:9A:FB:F4:C8:99:6F:B9:24:27:AE:41:E4:64:9B:93:4C:A4:95:99:1B:78:52:B8:55",
            CertificateFingerprint.sha256(ByteArray(0)),
        )
    }

    @Test
    fun matchesIgnoresSeparatorsAndCaseOnly() {
        // Colons, spaces and letter case are ignored; a single differing byte fails the match.
        assertTrue(CertificateFingerprint.matches("ab:cd:01", "ABCD01"))
        assertTrue(CertificateFingerprint.matches("AB CD 01", "ab:cd:01"))
        assertFalse(CertificateFingerprint.matches("AB:CD:01", "AB:CD:02"))
    }
}
