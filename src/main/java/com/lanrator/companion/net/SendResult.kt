package com.lanrator.companion.net

/** Outcome of one tracking tick's location report. */
sealed interface SendResult {
    data object Success : SendResult

    /** 400: the server found no lat/lon in the report. */
    data object BadRequest : SendResult

    /** 401/403: the username or API secret was rejected. */
    data object AuthRejected : SendResult

    /** 429, with the delta-seconds `Retry-After` when the server sent one. */
    data class RateLimited(val retryAfterSeconds: Long?) : SendResult

    /** The server certificate could not be verified, so nothing was sent. */
    data class CertificateChanged(val message: String) : SendResult

    data class NetworkError(val message: String) : SendResult

    data class ServerError(val code: Int) : SendResult

    /** No request was made: the rate-limit backoff is still running. */
    data object SkippedByBackoff : SendResult

    /** No request was made: there was no location fix. */
    data object NoFix : SendResult

    /** No request was made: URL, username or secret is missing. */
    data object NotConfigured : SendResult
}
