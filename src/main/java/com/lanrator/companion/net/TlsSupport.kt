package com.lanrator.companion.net

import java.security.KeyStore
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** TLS plumbing shared by the client and the certificate probe. */
object TlsSupport {
    /** The platform's default X509 trust manager (the device's trusted authorities). */
    fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * A socket factory and its [PinningTrustManager]: the platform's trust, or else the leaf
     * certificate whose SHA-256 fingerprint is [pinnedSha256].
     */
    fun pinningSocketFactory(pinnedSha256: String?): Pair<SSLSocketFactory, X509TrustManager> {
        val trustManager = PinningTrustManager(pinnedSha256)
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), null)
        return context.socketFactory to trustManager
    }

    /** A user-facing description of a failed TLS connection. */
    fun describeTlsFailure(error: SSLException): String {
        val causes = generateSequence<Throwable>(error) { it.cause }.toList()
        causes.firstNotNullOfOrNull { it as? UntrustedCertificateException }?.message?.let { return it }
        causes.firstNotNullOfOrNull { it as? CertificateException }?.let { return certificateFailureReason(it) }
        return error.message ?: error.javaClass.simpleName
    }

    /** Why the device's trust store refused a certificate, in plain words. */
    fun certificateFailureReason(cause: CertificateException): String {
        val causes = generateSequence<Throwable>(cause) { it.cause }.toList()
        return when {
            causes.any { it is CertificateExpiredException } -> "the certificate has expired"
            causes.any { it is CertificateNotYetValidException } -> "the certificate is not valid yet"
            causes.any { it is CertPathBuilderException || it is CertPathValidatorException } ->
                "it is not issued by an authority this device trusts (self-signed or private CA)"
            else -> cause.message ?: cause.javaClass.simpleName
        }
    }
}
