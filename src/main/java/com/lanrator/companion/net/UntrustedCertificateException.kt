package com.lanrator.companion.net

import java.security.cert.CertificateException

/**
 * Thrown by [PinningTrustManager] when neither the device's trust store nor the pinned
 * fingerprint accepts the server certificate. Its message is written for the user.
 */
class UntrustedCertificateException(message: String, cause: Throwable?) :
    CertificateException(message, cause)
