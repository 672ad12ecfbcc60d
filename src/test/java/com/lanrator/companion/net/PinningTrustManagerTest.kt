/*
 * Tests that PinningTrustManager accepts a chain the platform trust manager accepts. When the
 * platform refuses, it accepts the chain only if the certificate's SHA-256 fingerprint matches the
 * pin, and otherwise throws UntrustedCertificateException with a message that depends on whether a
 * pin was given. The stub from platform() decides the platform's answer through its `trusts` flag.
 * That lets each test pick a case by combining this flag with the pin argument, which is null,
 * matching or mismatching.
 */
package com.lanrator.companion.net

import com.lanrator.companion.AppTestBase
import java.security.cert.CertPathBuilderException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PinningTrustManagerTest {
    private val chain = arrayOf(AppTestBase.certificate.certificate)

    /**
     * When `trusts` is false, checkServerTrusted throws a CertificateException caused by a
     * CertPathBuilderException, shaped like a PKIX path-building failure. The client check and
     * issuer list do nothing, because only the server check is exercised.
     */
    private fun platform(trusts: Boolean) = object : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            if (!trusts) throw CertificateException("PKIX path building failed", CertPathBuilderException())
        }
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    @Test
    fun aChainThePlatformTrustsNeedsNoPin() {
        PinningTrustManager(null, platform(trusts = true)).checkServerTrusted(chain, "RSA")
    }

    @Test
    fun anUntrustedChainPassesOnlyWithTheMatchingPin() {
        // The expected fingerprint is lowercased here and still accepted, so the pin comparison
        // does not depend on letter case.
        PinningTrustManager(AppTestBase.certificateSha256.lowercase(), platform(trusts = false))
            .checkServerTrusted(chain, "RSA")

        val mismatch = assertThrows(UntrustedCertificateException::class.java) {
            // "AB:CD" cannot match the certificate's fingerprint, so the refused chain is rejected
            // even though a pin is present.
            PinningTrustManager("AB:CD", platform(trusts = false)).checkServerTrusted(chain, "RSA")
        }
        // With a pin that does not match, the message adds the fingerprint clause. With no pin, as
        // in the next case, it stops after the private-CA explanation.
        assertEquals(
            "the server certificate is not trusted by this device: it is not issued by an authority " +
                "this device trusts (self-signed or private CA) and it does not match the accepted fingerprint",
            mismatch.message,
        )
        val unpinned = assertThrows(UntrustedCertificateException::class.java) {
            PinningTrustManager(null, platform(trusts = false)).checkServerTrusted(chain, "RSA")
        }
        assertEquals(
            "the server certificate is not trusted by this device: it is not issued by an authority " +
                "this device trusts (self-signed or private CA)",
            unpinned.message,
        )
    }

    @Test
    fun anEmptyChainIsRefusedEvenWithAPin() {
        // The platform stub accepts anything here and a valid pin is set, so the refusal of an
        // empty chain cannot come from either of them.
        assertThrows(CertificateException::class.java) {
            PinningTrustManager(AppTestBase.certificateSha256, platform(trusts = true)).checkServerTrusted(emptyArray(), "RSA")
        }
    }
}
