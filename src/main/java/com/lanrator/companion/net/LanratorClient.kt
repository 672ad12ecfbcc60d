package com.lanrator.companion.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin client for Lanrator's session-cookie API: log in with a username/password, then set a
 * personal API token via `/api/updatetoken`.
 *
 * Routes:
 * - `POST /login` (application/x-www-form-urlencoded `username`, `password`) → success when a
 *   `session` cookie was set and the response is not 401/403.
 * - `POST /api/updatetoken` (form field `secret`) → 2xx on success.
 *
 * The cookie jar lives inside this instance, so use one instance per flow. TLS is certificate
 * PINNING to the given fingerprint via [TlsSupport.pinningSocketFactory].
 *
 * A previously captured session cookie can be passed as `initialSession` to seed the jar.
 */
class LanratorClient(
    baseUrl: String,
    pinnedSha256: String?,
    initialSession: String? = null,
    connectTimeoutMs: Long = 15_000,
    readTimeoutMs: Long = 20_000,
) : LanratorSession {
    /** Normalized base URL (scheme + host), no trailing slash. */
    val baseUrl: String

    /**
     * One jar per instance, so the session set by login is only reused by calls made through this
     * same client.
     */
    private val cookieJar = SimpleCookieJar()
    private val json = Json { ignoreUnknownKeys = true }
    private val client: OkHttpClient

    init {
        this.baseUrl = requireNotNull(LanratorUrl.normalize(baseUrl)) {
            "Invalid instance URL: $baseUrl"
        }

        // Every request goes through this socket factory and trust manager, so pinning covers all
        // calls.
        val (socketFactory, trustManager) = TlsSupport.pinningSocketFactory(pinnedSha256)
        client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .sslSocketFactory(socketFactory, trustManager)
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .build()

        // Here `baseUrl` is the constructor parameter, not the property; LanratorUrl.host normalizes
        // it again, so the seeded host matches the request host. A null or blank value seeds
        // nothing.
        if (!initialSession.isNullOrBlank()) {
            LanratorUrl.host(baseUrl)?.let { host ->
                cookieJar.seed(host, "session", initialSession)
            }
        }
    }

    /** True when the cookie jar holds a session cookie. */
    fun hasSession(): Boolean = cookieJar.cookie("session") != null

    /** Current raw session cookie value, if any. */
    override fun sessionCookieValue(): String? = cookieJar.cookie("session")?.value

    /**
     * Set the personal API token for the logged-in session — the return leg of [login].
     * Payload is form-encoded (`secret`); 2xx = saved.
     */
    override fun setApiToken(secret: String): TokenResult {
        val form = FormBody.Builder().add("secret", secret).build()
        val request = Request.Builder().url("$baseUrl/api/updatetoken").post(form).build()
        return try {
            // use closes the response on every branch, including when an exception is thrown.
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> TokenResult.Success
                    response.code == 401 || response.code == 403 -> TokenResult.AuthRejected
                    else -> TokenResult.ServerError(response.code)
                }
            }
        } catch (e: SSLException) {
            // SSLException extends IOException, so this catch must stay above the IOException one
            // or certificate failures would be reported as network errors.
            TokenResult.CertificateError(TlsSupport.describeTlsFailure(e))
        } catch (e: IOException) {
            TokenResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Upload one location via `/api/recordlocation`, token-authenticated.
     */
    fun recordLocation(username: String, secret: String, report: LocationReport): SendResult {
        val request = Request.Builder()
            .url("$baseUrl/api/recordlocation")
            .post(RecordLocationRequestBuilder.body(report).toRequestBody(JSON_MEDIA_TYPE))
            .apply { RecordLocationRequestBuilder.headers(username, secret).forEach { (k, v) -> header(k, v) } }
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // Only 200 and 201 count; any other 2xx, such as 204, falls through to
                    // ServerError.
                    response.code == 200 || response.code == 201 -> SendResult.Success
                    response.code == 400 -> SendResult.BadRequest
                    response.code == 401 || response.code == 403 -> SendResult.AuthRejected
                    // Only the delta-seconds form of Retry-After is read, so "120" gives 120 and
                    // an HTTP-date value gives null.
                    response.code == 429 -> SendResult.RateLimited(parseRetryAfter(response))
                    else -> SendResult.ServerError(response.code)
                }
            }
        } catch (e: SSLException) {
            SendResult.CertificateChanged(TlsSupport.describeTlsFailure(e))
        } catch (e: IOException) {
            SendResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Fetch trackee locations via the session-cookie `GET /api/locations`. [date] is optional and
     * sent as the `date` query parameter when not blank.
     */
    override fun fetchLocations(date: String?): LocationsResult {
        val builder = "$baseUrl/api/locations".toHttpUrlOrNull()?.newBuilder()
            ?: return LocationsResult.NetworkError("invalid instance URL")
        // addQueryParameter percent-encodes the value, so the caller passes it unencoded.
        if (!date.isNullOrBlank()) builder.addQueryParameter("date", date)
        val request = Request.Builder().url(builder.build()).get().build()
        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // Auth is checked before isSuccessful so that 401/403 become AuthRequired, not
                    // ServerError.
                    response.code == 401 || response.code == 403 -> LocationsResult.AuthRequired
                    !response.isSuccessful -> LocationsResult.ServerError(response.code)
                    else -> parseLocations(response.body?.string().orEmpty())
                }
            }
        } catch (e: SSLException) {
            LocationsResult.CertificateError(TlsSupport.describeTlsFailure(e))
        } catch (e: IOException) {
            LocationsResult.NetworkError(e.message ?: e.javaClass.simpleName)
        } catch (e: Exception) {
            // Anything the catches above miss, thrown while reading or decoding, is returned as
            // ParseError instead of propagating.
            LocationsResult.ParseError("unexpected error reading response: ${e.message}")
        }
    }

    /**
     * Parse the `/api/locations` response body.
     */
    internal fun parseLocations(body: String): LocationsResult = try {
        // A missing body arrives here as an empty string, which fails to decode and returns
        // ParseError; extra fields are ignored because of ignoreUnknownKeys.
        val parsed = json.decodeFromString(LocationsResponse.serializer(), body)
        LocationsResult.Success(parsed.locations, parsed.latest)
    } catch (e: SerializationException) {
        LocationsResult.ParseError(e.message ?: e.javaClass.simpleName)
    }

    /**
     * POST credentials to `/login`. A 401/403 means invalid credentials; otherwise success is
     * resolved by the `session` cookie rather than status code, and a 2xx/3xx without the cookie
     * still counts as invalid credentials.
     */
    override fun login(username: String, password: String): LoginResult {
        val form = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .build()
        val request = Request.Builder().url("$baseUrl/login").post(form).build()
        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // This check comes first, so a 401/403 is rejected even when a session cookie
                    // is present.
                    response.code == 401 || response.code == 403 -> LoginResult.InvalidCredentials
                    // This reads the jar, not this response, so a cookie already held from seeding
                    // or an earlier login also gives Success. Redirects are followed, so a cookie
                    // set on an intermediate response counts too.
                    cookieJar.cookie("session") != null -> LoginResult.Success
                    // With no session cookie, a 2xx or an unfollowed 3xx counts as rejected
                    // credentials; any other code is a ServerError.
                    response.isSuccessful || response.isRedirect -> LoginResult.InvalidCredentials
                    else -> LoginResult.ServerError(response.code)
                }
            }
        } catch (e: SSLException) {
            LoginResult.CertificateError(TlsSupport.describeTlsFailure(e))
        } catch (e: IOException) {
            LoginResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * A missing or non-numeric header gives null.
     */
    private fun parseRetryAfter(response: Response): Long? =
        response.header("Retry-After")?.trim()?.toLongOrNull()

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
