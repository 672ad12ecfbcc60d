/*
 * Decides whether a TLS server chain is accepted. The platform delegate is asked first. Only when
 * it throws is the leaf's SHA-256 fingerprint compared with the optional pin, using the injected
 * matcher. A failure without a matching pin becomes an UntrustedCertificateException that carries
 * the delegate's reason. Client checks and accepted issuers go straight to the delegate.
 */
package com.lanrator.companion.net

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * An X509TrustManager that trusts the server certificate when either:
 * a) the normal trust of [delegate] succeeds,
 * or
 * b) the SHA-256 fingerprint of the leaf certificate matches [pinnedSha256].
 */
class PinningTrustManager(
    private val pinnedSha256: String?,
    private val delegate: X509TrustManager = TlsSupport.defaultTrustManager(),
    private val fingerprintMatches: (String, String) -> Boolean = CertificateFingerprint::matches,
) : X509TrustManager {
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificates = chain.orEmpty()
        // A null or empty chain is rejected before the delegate runs, since there is no leaf to
        // fingerprint.
        val leaf = certificates.firstOrNull()
            ?: throw CertificateException("Server presented an empty certificate chain")

        try {
            delegate.checkServerTrusted(certificates, authType)
            return
        } catch (cause: CertificateException) {
            val pin = pinnedSha256
            // Only the first certificate is fingerprinted here, and the rest of the chain is not
            // checked on this path.
            if (pin != null && fingerprintMatches(CertificateFingerprint.sha256(leaf), pin)) {
                return
            }
            val detail = TlsSupport.certificateFailureReason(cause)
            val pinDetail = if (pin != null) " and it does not match the accepted fingerprint" else ""
            throw UntrustedCertificateException(
                "the server certificate is not trusted by this device: $detail$pinDetail",
                cause,
            )
        }
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
