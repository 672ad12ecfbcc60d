/*
 * Each test gets a fresh TLS MockWebServer with the self-signed localhost certificate. By default
 * the client pins that certificate's fingerprint. Responses queued by respond are used in order,
 * one per client call, and takeRequest reads back what the client sent.
 */
package com.lanrator.companion.net

import com.lanrator.companion.AppTestBase
import com.lanrator.companion.AppTestBase.Companion.baseUrl
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanratorClientTest {
    private val server = AppTestBase.tlsServer()

    /**
     * The default pin matches the server's certificate. With null, only platform trust is left,
     * and it refuses the self-signed certificate.
     */
    private fun client(pin: String? = AppTestBase.certificateSha256) = LanratorClient(server.baseUrl(), pin)

    /**
     * At most one extra header, given as a name and value pair.
     */
    private fun respond(code: Int, body: String = "", header: Pair<String, String>? = null) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { header?.let { addHeader(it.first, it.second) } })

    @After
    fun stop() = server.shutdown()

    /**
     * A 401 that sets a cookie, and a 200 that sets none, both count as invalid credentials. Only
     * a 200 with a session cookie counts as success.
     */
    @Test
    fun loginIsDecidedByTheStatusThenTheSessionCookie() {
        respond(401, header = "Set-Cookie" to "session=abc")
        assertEquals(LoginResult.InvalidCredentials, client().login("alice", "pw"))
        // Only the first queued request is read back; it shows the credentials are sent
        // form-encoded.
        assertEquals("username=alice&password=pw", server.takeRequest().body.readUtf8())
        respond(200)
        assertEquals(LoginResult.InvalidCredentials, client().login("alice", "pw"))
        respond(500)
        assertEquals(LoginResult.ServerError(500), client().login("alice", "pw"))
        respond(200, header = "Set-Cookie" to "session=abc; Path=/")
        val signedIn = client()
        assertEquals(LoginResult.Success, signedIn.login("alice", "pw"))
        assertEquals("abc", signedIn.sessionCookieValue())
    }

    @Test
    fun anUnpinnedCertificateIsACertificateFailureOnEveryRoute() {
        // Nothing is queued: each call fails in the handshake before any request, and every route
        // reports its own certificate result.
        val unpinned = client(pin = null)
        assertTrue(unpinned.login("alice", "pw") is LoginResult.CertificateError)
        assertTrue(unpinned.setApiToken("s") is TokenResult.CertificateError)
        assertTrue(unpinned.recordLocation("alice", "s", LocationReport(1.0, 2.0)) is SendResult.CertificateChanged)
        assertTrue(unpinned.fetchLocations() is LocationsResult.CertificateError)
    }

    @Test
    fun recordLocationSendsCredentialsAndJsonAndMapsTheStatus() {
        respond(200)
        // Positional arguments follow the JSON order: lat, lon, acc, batt, ischarging.
        assertEquals(SendResult.Success, client().recordLocation("alice", "s3cret", LocationReport(1.5, 2.5, 4.0, 80, true)))
        val request = server.takeRequest()
        assertEquals("/api/recordlocation", request.path)
        assertEquals("alice", request.getHeader("username"))
        assertEquals("s3cret", request.getHeader("secret"))
        assertEquals("""{"lat":1.5,"lon":2.5,"acc":4.0,"batt":80,"ischarging":true}""", request.body.readUtf8())

        // 201 counts as success, while 204 is mapped to ServerError; 401 and 403 both mean
        // rejected credentials.
        val expected = listOf(
            201 to SendResult.Success,
            204 to SendResult.ServerError(204),
            400 to SendResult.BadRequest,
            401 to SendResult.AuthRejected,
            403 to SendResult.AuthRejected,
            503 to SendResult.ServerError(503),
        )
        for ((code, result) in expected) {
            respond(code)
            // The message names the failing status code.
            assertEquals("HTTP $code", result, client().recordLocation("alice", "s", LocationReport(1.0, 2.0)))
        }
        // A delta-seconds value is parsed to 120. The HTTP-date form below gives
        // RateLimited(null).
        respond(429, header = "Retry-After" to "120")
        assertEquals(SendResult.RateLimited(120), client().recordLocation("alice", "s", LocationReport(1.0, 2.0)))
        respond(429, header = "Retry-After" to "Wed, 21 Oct 2026 07:28:00 GMT")
        assertEquals(SendResult.RateLimited(null), client().recordLocation("alice", "s", LocationReport(1.0, 2.0)))
    }

    @Test
    fun fetchLocationsMapsStatusAndBody() {
        // An unknown "extra" field is ignored, and a missing batt on "latest" is left at its
        // default.
        respond(200, """{"locations":[{"lat":1.0,"lon":2.0,"timestamp":"t","batt":50,"extra":1}],"latest":{"lat":1.0,"lon":2.0}}""")
        assertEquals(
            LocationsResult.Success(listOf(LocationDto(1.0, 2.0, "t", 50)), LocationDto(1.0, 2.0)),
            client().fetchLocations("2026-12-16"),
        )
        // The date is sent as the date query parameter.
        assertEquals("/api/locations?date=2026-12-16", server.takeRequest().path)
        // An empty object gives an empty list and a null latest.
        respond(200, "{}")
        assertEquals(LocationsResult.Success(emptyList(), null), client().fetchLocations())
        respond(401)
        assertEquals(LocationsResult.AuthRequired, client().fetchLocations())
        respond(403)
        assertEquals(LocationsResult.AuthRequired, client().fetchLocations())
        respond(502)
        assertEquals(LocationsResult.ServerError(502), client().fetchLocations())
        // Non-JSON text and a point without lat both give ParseError, not an exception.
        respond(200, "not json")
        assertTrue(client().fetchLocations() is LocationsResult.ParseError)
        respond(200, """{"locations":[{"lon":2.0}]}""")
        assertTrue(client().fetchLocations() is LocationsResult.ParseError)
    }
}
