package com.lanrator.companion.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanrator.companion.LanratorApplication
import com.lanrator.companion.data.PlaceNameCache
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LanratorUrl
import com.lanrator.companion.net.CertificateFingerprint
import com.lanrator.companion.net.CertificateInfo
import com.lanrator.companion.net.CertificateProbe
import com.lanrator.companion.net.LocationDto
import com.lanrator.companion.net.LocationsResult
import com.lanrator.companion.net.LoginResult
import com.lanrator.companion.net.TokenResult
import com.lanrator.companion.net.userMessage
import com.lanrator.companion.tracking.TrackingStatus
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the presentation: first-run setup (URL → certificate → login), the
 * certificate-rejected path, logged-in status, history refresh and logout.
 */
class AppViewModel @JvmOverloads constructor(
    application: Application,
    private val state: AppViewModelState =
        AndroidAppViewModelState((application as LanratorApplication).container),
    private val probe: CertificateProbeFn =
        CertificateProbeFn { host, port -> CertificateProbe.probe(host, port) },
    private val clients: LanratorClientFactory =
        LanratorClientFactory { url, pin, session -> LanratorClient(url, pin, session) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val historyTtlMs: Long = HISTORY_TTL_MS,
    private val geocode: GeocodeLookup =
        FallbackGeocodeLookup(AndroidGeocoderLookup(application), NominatimGeocoderLookup()),
    placeNameCache: PlaceNameCache? = null,
) : AndroidViewModel(application) {

    // An injected cache takes precedence over the one held by state.
    private val resolvedPlaceNameCache: PlaceNameCache =
        placeNameCache ?: state.placeNameCache

    /** Current tracking status. */
    val status: StateFlow<TrackingStatus> = state.trackingStatus

    // --- Setup form state ---------------------------------------------------
    var instanceUrl by mutableStateOf(state.instanceUrl.orEmpty())
    var username by mutableStateOf(state.username.orEmpty())
    var password by mutableStateOf("")

    // --- Certificate confirmation gate -------------------------------------
    /** Result of the pre-authentication probe, shown for user confirmation. */
    var certificateInfo by mutableStateOf<CertificateInfo?>(null)
        private set
    /** Whether the user has accepted the probed certificate. */
    var certificateAccepted by mutableStateOf(false)
        private set
    /** Warning shown when the certificate is not trusted by the platform. */
    var certificateWarning by mutableStateOf<String?>(null)
        private set
    /** Set when login fails with a certificate error. */
    var certificateRejected by mutableStateOf(false)
        private set

    // --- Status / busy ------------------------------------------------------
    var setupMessage by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    // At startup the user counts as logged in exactly when a secret is stored.
    var loggedIn by mutableStateOf(state.secret() != null)
        private set

    // --- Locations history --------------------------------------------------
    var history by mutableStateOf<List<LocationDto>>(emptyList())
        private set
    var latest by mutableStateOf<LocationDto?>(null)
        private set
    var historyMessage by mutableStateOf<String?>(null)
        private set
    var historyLoading by mutableStateOf(false)
        private set

    /** Resolved place names keyed by [geocodeCacheKey]; loaded from the place-name
     * cache at construction so saved names show instantly, then filled lazily. */
    var placeNames by mutableStateOf<Map<String, String>>(resolvedPlaceNameCache.loadAll())
        private set
    private val geocodeInFlight = mutableSetOf<String>()

    // --- Tracking settings --------------------------------------------------
    var intervalSeconds by mutableIntStateOf(state.intervalSeconds)
        private set
    var accuracyThresholdM by mutableIntStateOf(state.accuracyThresholdM)
        private set
    val startTrackingOnBoot: StateFlow<Boolean> = state.startTrackingOnBoot

    // --- Appearance ---------------------------------------------------------
    val themeMode: StateFlow<ThemeMode> = state.themeMode

    fun setInterval(seconds: Int) {
        state.intervalSeconds = seconds
        // Reads the value back from state, so the UI shows what was stored rather than the raw
        // argument.
        intervalSeconds = state.intervalSeconds
    }

    fun setAccuracyThreshold(meters: Int) {
        state.accuracyThresholdM = meters
        accuracyThresholdM = state.accuracyThresholdM
    }

    fun setStartTrackingOnBoot(on: Boolean) {
        state.setStartTrackingOnBoot(on)
    }

    fun setThemeMode(mode: ThemeMode) {
        state.setThemeMode(mode)
    }

    fun onUrlChanged(value: String) {
        instanceUrl = value
        // A new URL invalidates any previously probed certificate.
        certificateInfo = null
        certificateAccepted = false
        certificateWarning = null
        certificateRejected = false
        setupMessage = null
    }

    fun onUsernameChanged(value: String) { username = value }
    fun onPasswordChanged(value: String) { password = value }
    fun acceptCertificate(accepted: Boolean) {
        certificateAccepted = accepted
        // A trust-by-fingerprint (untrusted) cert is only pinned once the user opts in; a
        // platform-trusted cert needs no pin, so it is never stored here.
        val info = certificateInfo ?: return
        // A platform-trusted certificate neither stores nor clears a pin, so an earlier pin for
        // the host is left as it was.
        if (info.trustedByPlatform) return
        // Declining removes any stored pin for the host, so the next probe prompts again.
        if (accepted) state.storePin(info.host, info.sha256) else state.clearPin(info.host)
    }

    /**
     * Probe the certificate before credentials are requested.
     */
    fun probeCertificate() {
        val normalized = LanratorUrl.normalize(instanceUrl)
        if (normalized == null) {
            setupMessage = "Enter a valid instance URL (https://host). " +
                "Plain http:// is not supported."
            return
        }
        val host = LanratorUrl.host(normalized)
        if (host == null) {
            setupMessage = "Could not parse the host from that URL."
            return
        }
        // Falls back to 443 when the URL carries no explicit port.
        val port = LanratorUrl.port(normalized) ?: 443
        busy = true
        setupMessage = null
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { probe.probe(host, port) } }
            withContext(Dispatchers.Main) {
                busy = false
                result
                    .onSuccess { info ->
                        certificateInfo = info
                        // The pin is null when this host's certificate was never accepted by
                        // fingerprint.
                        val pin = state.pinFor(host) // pinned per host
                        if (info.trustedByPlatform) {
                            // Normal trusted HTTPS: pass without a prompt. No pin is stored.
                            certificateAccepted = true
                            certificateWarning = null
                        } else if (pin == null) {
                            // First contact with an untrusted cert: trust-by-fingerprint
                            // requires the user to see the fingerprint and opt in.
                            certificateAccepted = false
                            certificateWarning = "This certificate is NOT trusted by this device. If " +
                                "you recognize the fingerprint below, you can choose to trust it by " +
                                "fingerprint."
                        } else if (CertificateFingerprint.matches(info.sha256, pin)) {
                            certificateAccepted = true
                            certificateWarning = null
                        } else {
                            certificateAccepted = false
                            certificateWarning =
                                "This certificate is NOT trusted by this device and its fingerprint " +
                                    "does NOT match the one previously accepted for $host. Do not " +
                                    "accept unless you expected the certificate to change."
                        }
                    }
                    .onFailure { e ->
                        certificateInfo = null
                        certificateAccepted = false
                        setupMessage = "Could not read the certificate from $host:$port. " +
                            "${e.message}"
                    }
            }
        }
    }

    /**
     * Secret bootstrap: exchange URL+username+password for a generated 64-hex secret,
     * registered with the server as the API token.
     */
    fun completeSetup() {
        val normalized = LanratorUrl.normalize(instanceUrl)
        if (normalized == null) {
            setupMessage = "Enter a valid instance URL (https://host). " +
                "Plain http:// is not supported."
            return
        }
        // The username is checked as blank and later trimmed. The password is only checked as
        // empty and sent untrimmed, since spaces may be part of it.
        if (username.isBlank()) { setupMessage = "Enter your username."; return }
        if (password.isEmpty()) { setupMessage = "Enter your password."; return }
        val host = LanratorUrl.host(normalized)
        if (host == null) { setupMessage = "Could not parse the host from that URL."; return }

        busy = true
        setupMessage = null
        // Catch any Throwable (not just typed LoginResult/TokenResult failures) so an
        // unexpected failure clears busy instead of leaving the button spinning forever.
        viewModelScope.launch {
            try {
                completeSetupNetwork(normalized, host)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    busy = false
                    // Falls back to the exception class name when the message is null, so the user
                    // never sees "null".
                    setupMessage = "Could not sign in: ${e.message ?: e.javaClass.simpleName}"
                }
            }
        }
    }

    private suspend fun completeSetupNetwork(normalized: String, host: String) {
        // Uses whatever pin is stored for this host, which is null when only platform trust
        // applies. There is no session yet because this is a fresh login.
        val client = clients.create(normalized, pin = state.pinFor(host), session = null)
        val login = withContext(Dispatchers.IO) {
            client.login(username.trim(), password)
        }
        // A certificate failure sets `certificateRejected`, unlike other login failures, so the UI
        // can take the rejected-certificate path.
        if (login is LoginResult.CertificateError) {
            withContext(Dispatchers.Main) {
                busy = false
                certificateRejected = true
                setupMessage = login.userMessage()
            }
            return
        }
        if (login != LoginResult.Success) {
            withContext(Dispatchers.Main) { busy = false; setupMessage = login.userMessage() }
            return
        }

        // The secret is generated only after a successful login, and only once per attempt.
        val secret = generateSecret()
        val token = withContext(Dispatchers.IO) { client.setApiToken(secret) }
        withContext(Dispatchers.Main) {
            busy = false
            // The secret, session, URL and username are persisted only when the server accepted
            // the token. On failure the generated secret is discarded and the password stays in
            // the form for a retry.
            if (token == TokenResult.Success) {
                state.storeSecret(secret)
                client.sessionCookieValue()?.let { state.storeSession(it) }
                state.instanceUrl = normalized
                state.username = username.trim()
                password = ""
                loggedIn = true
                certificateRejected = false
                setupMessage = null
                state.clearNeedsReauth()
            } else {
                setupMessage = token.userMessage()
            }
        }
    }

    /**
     * Logout. Turns tracking OFF, drops the session/secrets, resets history.
     */
    fun logout() {
        state.setTracking(false)
        state.clearSession()
        state.clearSecrets()
        state.clearNeedsReauth()
        loggedIn = false
        history = emptyList()
        latest = null
        historyMessage = null
        // Clearing the attempt time makes the first history load after the next sign-in fetch
        // immediately instead of waiting out the TTL.
        lastHistoryAttemptAt = null
    }

    // --- Locations history --------------------------------------------------

    /** Timestamp of the last history fetch *attempt* (success or failure). Drives the TTL
     *  so we don't hammer the server on foreground oscillation. */
    private var lastHistoryAttemptAt: Long? = null

    /**
     * Fetch the history points + latest. Refreshes only if the last attempt is
     * older than the history TTL; pass [force] to bypass the TTL.
     * Cert pin and session come from [AppViewModelState]; the fetch itself runs
     * off the main thread (LanratorClient does synchronous network I/O).
     */
    fun loadHistory(force: Boolean = false) {
        // Drops overlapping calls, forced or not, while a fetch is running.
        if (historyLoading) return
        if (!force && !historyIsStale()) return
        val url = state.instanceUrl
        if (url == null) {
            historyMessage = "Not signed in. Complete Setup first."
            return
        }
        val host = LanratorUrl.host(url)
        if (host == null) {
            historyMessage = "Instance URL is invalid."
            return
        }
        historyLoading = true
        historyMessage = null
        // The attempt time is recorded before the fetch starts. A failed fetch therefore also
        // holds off automatic retries until the TTL passes; only `force` bypasses it.
        lastHistoryAttemptAt = now()
        viewModelScope.launch {
            val client = clients.create(url, pin = state.pinFor(host), session = state.session())
            val result = withContext(Dispatchers.IO) { client.fetchLocations() }
            withContext(Dispatchers.Main) {
                historyLoading = false
                when (result) {
                    is LocationsResult.Success -> {
                        history = result.locations
                        latest = result.latest
                        historyMessage = null
                    }
                    else -> historyMessage = result.userMessage()
                }
            }
        }
    }

    /**
     * Resolve the human place name for [point], lazily, on the IO dispatcher.
     * Cheap to call repeatedly: it no-ops if a name is already cached or a lookup
     * is already in flight, so re-composing rows never re-geocodes.
     * Failures/nulls are swallowed — a missing place name never breaks the history list.
     */
    fun loadPlaceName(point: LocationDto) {
        val key = geocodeCacheKey(point.lat, point.lon)
        // Two separate guards: a key already resolved is skipped, and `add` returns false when a
        // lookup for the same key is already running. So at most one geocode per key is ever in
        // flight.
        if (placeNames.containsKey(key) || !geocodeInFlight.add(key)) return
        viewModelScope.launch {
            val name = withContext(Dispatchers.IO) {
                // Geocoding is best-effort: any lookup failure just leaves this row
                // without a place name, it must never break the history list.
                try {
                    geocode.placeName(point.lat, point.lon)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            // The key is released even when the lookup gave null, so a later call can retry a
            // place that failed. This runs after `withContext` returns to the scope's main
            // dispatcher, so the set is only touched from one thread.
            geocodeInFlight.remove(key)
            if (name != null) {
                // A new map is assigned rather than mutated, so Compose sees a changed state value
                // and redraws the rows.
                placeNames = placeNames + (key to name)
                // Persist to the cache so this location is not re-geocoded later.
                resolvedPlaceNameCache.save(key, name)
            }
        }
    }

    private fun historyIsStale(): Boolean {
        val last = lastHistoryAttemptAt ?: return true
        // Worked example with the 60 000 ms TTL: last attempt at 10 000, now 70 000 gives 60 000
        // >= 60 000, so it is stale. At now 69 999 it is not.
        return now() - last >= historyTtlMs
    }

    // --- Internal helpers ---------------------------------------------------

    private fun generateSecret(): String {
        val bytes = ByteArray(32) // 32 bytes → 64 hex chars
        SecureRandom().nextBytes(bytes)
        // `%02x` on a negative Byte formats it as unsigned. For example -1 gives "ff" and 10 gives
        // "0a", so the result is always exactly 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** Foreground history TTL in milliseconds. */
        const val HISTORY_TTL_MS = 60_000L
    }
}
