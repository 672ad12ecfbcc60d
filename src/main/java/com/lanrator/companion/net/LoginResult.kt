package com.lanrator.companion.net

/** Result of a login attempt against the instance. */
sealed interface LoginResult {
    data object Success : LoginResult

    /**
     * Kept apart from ServerError so the message blames the credentials, not the instance.
     */
    data object InvalidCredentials : LoginResult

    data class ServerError(val code: Int) : LoginResult

    data class NetworkError(val message: String) : LoginResult

    /** The server certificate was rejected while connecting for login. */
    data class CertificateError(val message: String) : LoginResult
}
