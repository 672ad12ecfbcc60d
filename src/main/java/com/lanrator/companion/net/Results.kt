package com.lanrator.companion.net

/**
 * User-facing text for these results. Each mapping is an exhaustive `when`
 * over a sealed hierarchy, with no `else` that could silently swallow a newly
 * added failure mode.
 */

/** A user-facing message for a failed send, or null on [SendResult.Success]. */
fun SendResult.userMessage(): String? =
    when (this) {
        // Null rather than empty text lets callers tell success from a message to show.
        SendResult.Success -> null
        SendResult.BadRequest -> {
            "The server rejected the report (400): lat/lon were missing. No location was recorded."
        }
        SendResult.AuthRejected -> {
            "Authentication rejected by the server (401). The API secret may be wrong " +
                "or was replaced — sign in again from Setup."
        }
        is SendResult.RateLimited -> {
            // retryAfterSeconds is optional and the suffix is empty without it; 30 gives " (server
            // asked to wait 30s)".
            val wait = retryAfterSeconds?.let { " (server asked to wait ${it}s)" }.orEmpty()
            "Rate limited by the server (429). Backing off before the next report$wait."
        }
        is SendResult.CertificateChanged ->
            "The server certificate could not be verified, so nothing was sent: " +
                "$message. Check the certificate in Setup."
        is SendResult.NetworkError ->
            "Cannot reach the instance (no network / timeout / DNS). Check connectivity. ($message)"
        is SendResult.ServerError ->
            "The instance returned a server error ($code). It may be down or misconfigured."
        // No request is made on this tick, yet it still yields text rather than null.
        SendResult.SkippedByBackoff ->
            "Skipped this tick: still backing off after a rate limit (429)."
        // NoFix and NotConfigured also return text, so a non-null message does not mean the server
        // was contacted.
        SendResult.NoFix -> "No location fix yet. Waiting for a GPS or network fix."
        SendResult.NotConfigured ->
            "Tracking is not configured. Sign in from Setup and start tracking again."
    }

/** A user-facing message for a failed login, or null on [LoginResult.Success]. */
fun LoginResult.userMessage(): String? =
    when (this) {
        // As with sends, null marks success.
        LoginResult.Success -> null
        LoginResult.InvalidCredentials -> "Login failed: wrong username or password."
        is LoginResult.CertificateError ->
            "Could not establish a trusted connection to the instance: $message. " +
                "If you recognize the certificate, you can trust it by fingerprint in Setup."
        is LoginResult.NetworkError ->
            "Could not reach the instance. Check the URL and your network. ($message)"
        is LoginResult.ServerError ->
            "The instance returned an unexpected status ($code) during login."
    }

/** A user-facing message for a failed API token update, or null on [TokenResult.Success]. */
fun TokenResult.userMessage(): String? =
    when (this) {
        TokenResult.Success -> null
        // Unlike a 401 on a send, which points at the API secret, this one points at an expired
        // login session.
        TokenResult.AuthRejected ->
            "The server rejected the token update (401). Your session may have expired — sign in again."
        is TokenResult.ServerError ->
            "The instance returned an unexpected status ($code) while updating the API token."
        is TokenResult.NetworkError ->
            "Could not reach the instance to update the API token. ($message)"
        is TokenResult.CertificateError ->
            "TLS problem while updating the API token: $message. " +
                "If you recognize the certificate, you can trust it by fingerprint in Setup."
    }

/** A user-facing message for a failed history load, or null on [LocationsResult.Success]. */
fun LocationsResult.userMessage(): String? =
    when (this) {
        is LocationsResult.Success -> null
        // History has one auth outcome with no code, so every such failure asks for a new sign-in.
        LocationsResult.AuthRequired -> "Your session expired. Sign in again from Setup to see history."
        is LocationsResult.CertificateError ->
            "Certificate could not be verified while loading history: $message. " +
                "Check the certificate in Setup."
        is LocationsResult.NetworkError -> "Could not load history: no network / timeout. ($message)"
        is LocationsResult.ParseError ->
            "Could not load history: the server's response could not be read. ($message)"
        is LocationsResult.ServerError -> "Could not load history: server error ($code)."
    }
