/*
 * Stand-in for a self-hosted Lanrator server, which can't be had here. HTTPS only, with a
 * self-signed certificate made at start whose SAN holds localhost and 127.0.0.1. It serves the
 * four routes the companion calls and keeps users' sessions, API secrets and reported points in
 * memory:
 *   POST /login              form username, password -> `session` cookie; 401 on bad credentials
 *   POST /api/updatetoken    form secret, session cookie -> stores the user's API secret
 *   POST /api/recordlocation headers username, secret; JSON lat, lon, acc, batt, ischarging
 *   GET  /api/locations      [?date=YYYY-MM-DD] session cookie -> {"locations": [...], "latest": {...}}
 * Start: mvn -B test-compile exec:exec@server -Dserver.args="8443 alice:wonderland"
 */
package com.lanrator.companion.stubs

import com.lanrator.companion.net.CertificateFingerprint
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Requests reach the handlers in a fixed order: a login creates a random session token mapped to
 * the username, updatetoken reads that session cookie to store the user's secret, and
 * recordlocation accepts points only when its headers match that stored secret. The sessions,
 * secrets and per-user point lists are kept in memory for the life of the object. The date filter
 * on locations keeps points whose UTC timestamp text begins with the given date.
 */
class StubLanratorServer(
    private val users: Map<String, String>,
    port: Int = 0,
) {
    /** A point as reported, with the time the server received it. */
    data class StoredPoint(
        val lat: Double,
        val lon: Double,
        val acc: Double?,
        val batt: Int?,
        val isCharging: Boolean?,
        val timestamp: Instant,
    )

    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()

    private val sessions = ConcurrentHashMap<String, String>()
    private val secrets = ConcurrentHashMap<String, String>()
    private val points = ConcurrentHashMap<String, CopyOnWriteArrayList<StoredPoint>>()
    private val random = SecureRandom()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.httpsConfigurator = HttpsConfigurator(tls.sslContext())
        server.createContext("/") { exchange -> exchange.use { route(it) } }
    }

    val port: Int get() = server.address.port

    /** The address to type in Setup. */
    val url: String get() = "https://localhost:$port"

    /** SHA-256 of the certificate, as the app shows it. */
    val sha256: String
        get() = CertificateFingerprint.sha256(certificate.certificate)

    fun start(): StubLanratorServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** What the server holds for [username], oldest first. */
    fun pointsOf(username: String): List<StoredPoint> = points[username].orEmpty()

    /** The API secret [username] last set, if any. */
    fun secretOf(username: String): String? = secrets[username]

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/login" -> login(exchange)
            exchange.requestMethod == "POST" && path == "/api/updatetoken" -> updateToken(exchange)
            exchange.requestMethod == "POST" && path == "/api/recordlocation" -> recordLocation(exchange)
            exchange.requestMethod == "GET" && path == "/api/locations" -> locations(exchange)
            else -> respond(exchange, 404, "not found")
        }
    }

    private fun login(exchange: HttpExchange) {
        val form = form(exchange.requestBody.readBytes().decodeToString())
        val username = form["username"].orEmpty()
        if (username.isEmpty() || users[username] != form["password"]) {
            respond(exchange, 401, "invalid credentials")
            return
        }
        val session = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[session] = username
        exchange.responseHeaders.add("Set-Cookie", "session=$session; Path=/; Secure; HttpOnly")
        respond(exchange, 200, "ok")
    }

    private fun updateToken(exchange: HttpExchange) {
        val username = sessionUser(exchange) ?: return respond(exchange, 401, "not logged in")
        val secret = form(exchange.requestBody.readBytes().decodeToString())["secret"]
        if (secret.isNullOrBlank()) return respond(exchange, 400, "secret missing")
        secrets[username] = secret
        respond(exchange, 200, "ok")
    }

    private fun recordLocation(exchange: HttpExchange) {
        val username = exchange.requestHeaders.getFirst("username")
        val secret = exchange.requestHeaders.getFirst("secret")
        if (username == null || secret == null || secrets[username] != secret) {
            return respond(exchange, 401, "invalid secret")
        }
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrNull()
        val lat = body?.number("lat")
        val lon = body?.number("lon")
        if (body == null || lat == null || lon == null) return respond(exchange, 400, "lat/lon missing")
        val point = StoredPoint(
            lat = lat,
            lon = lon,
            acc = body.number("acc"),
            batt = body["batt"]?.jsonPrimitive?.intOrNull,
            isCharging = body["ischarging"]?.jsonPrimitive?.booleanOrNull,
            timestamp = Instant.now(),
        )
        points.getOrPut(username) { CopyOnWriteArrayList() }.add(point)
        respond(exchange, 200, "ok")
    }

    private fun locations(exchange: HttpExchange) {
        val username = sessionUser(exchange) ?: return respond(exchange, 401, "not logged in")
        val date = form(exchange.requestURI.rawQuery.orEmpty())["date"]
        val selected = pointsOf(username).filter { date == null || it.timestamp.toString().startsWith(date) }
        val body = buildJsonObject {
            put("locations", kotlinx.serialization.json.JsonArray(selected.map(::toJson)))
            selected.lastOrNull()?.let { put("latest", toJson(it)) }
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        respond(exchange, 200, body.toString())
    }

    private fun toJson(point: StoredPoint): JsonObject = buildJsonObject {
        put("lat", point.lat)
        put("lon", point.lon)
        put("acc", point.acc)
        put("batt", point.batt)
        put("ischarging", point.isCharging)
        put("timestamp", point.timestamp.toString())
    }

    private fun sessionUser(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .map { it.trim() }
            .firstOrNull { it.startsWith("session=") }
            ?.let { sessions[it.removePrefix("session=")] }

    private fun JsonObject.number(name: String): Double? = this[name]?.jsonPrimitive?.doubleOrNull

    private fun form(text: String): Map<String, String> =
        text.split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** Arguments: PORT user:password [user:password ...] */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: PORT user:password [user:password ...]" }
            val users = args.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
            val server = StubLanratorServer(users, args[0].toInt()).start()
            println("Lanrator stand-in at ${server.url} for ${users.keys.joinToString()}")
            println("Certificate SHA-256: ${server.sha256}")
        }
    }
}
