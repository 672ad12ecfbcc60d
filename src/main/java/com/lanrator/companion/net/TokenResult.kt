package com.lanrator.companion.net

/** Result of setting the personal API token with `/api/updatetoken`. */
sealed interface TokenResult {
    data object Success : TokenResult

    /** 401/403: the login session was not accepted. */
    data object AuthRejected : TokenResult

    data class ServerError(val code: Int) : TokenResult

    data class NetworkError(val message: String) : TokenResult

    /** The server certificate was rejected while connecting. */
    data class CertificateError(val message: String) : TokenResult
}
