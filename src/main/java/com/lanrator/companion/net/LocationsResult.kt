package com.lanrator.companion.net

/** Result of fetching the recent-locations history. */
sealed interface LocationsResult {
    /**
     * latest is nullable, so callers must handle a result with no latest entry.
     */
    data class Success(val locations: List<LocationDto>, val latest: LocationDto?) : LocationsResult

    /**
     * AuthRequired carries no status code; its message only asks for a new sign-in.
     */
    data object AuthRequired : LocationsResult

    data class ServerError(val code: Int) : LocationsResult

    data class NetworkError(val message: String) : LocationsResult

    /** The server certificate could not be verified. */
    data class CertificateError(val message: String) : LocationsResult

    /** A response whose body could not be read as expected. */
    data class ParseError(val message: String) : LocationsResult
}
