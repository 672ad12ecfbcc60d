package com.lanrator.companion.net

/**
 * The parts of Lanrator's session-cookie API used by the client: log in, set a personal API
 * token, and pull trackee locations.
 */
interface LanratorSession {
    /** Log in with a username/password. */
    fun login(username: String, password: String): LoginResult

    /** Set the personal API token for the logged-in session — the return leg of [login]. */
    fun setApiToken(secret: String): TokenResult

    /** Fetch trackee locations via the session-cookie `GET /api/locations`; [date] is optional. */
    fun fetchLocations(date: String? = null): LocationsResult

    /** The raw session cookie value, if one was captured. */
    fun sessionCookieValue(): String?
}
