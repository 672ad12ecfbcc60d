package com.lanrator.companion.tracking

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.lanrator.companion.LanratorApplication
import com.lanrator.companion.data.AppContainer
import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LanratorUrl
import com.lanrator.companion.net.LocationReport
import com.lanrator.companion.net.SendResult
import com.lanrator.companion.net.userMessage
import com.lanrator.companion.tracking.NotificationHelper.NOTIFICATION_ID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that owns continuous location reporting.
 *
 * A partial wake lock is held around each tick, and every tick writes its outcome to the
 * tracking state store. Started via [start] and stopped via [stop]; it also stops itself when
 * the foreground start is refused or the server keeps rejecting the credentials.
 */
class LocationTrackingService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Cancelling the scope
     * in onDestroy ends all work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var container: AppContainer
    private lateinit var locationSource: LocationSource
    private var loopJob: Job? = null

    /**
     * Client rebuilt only when the instance URL or its pin changes.
     */
    private var cachedClient: LanratorClient? = null
    /**
     * The pin is part of the key, so the client is rebuilt when only the pin changes for the same
     * URL.
     */
    private var cachedClientKey: Pair<String, String?>? = null

    /**
     * Rate-limit backoff shared across ticks. It lives on the service because every tick builds
     * a fresh [ReportCoordinator], so only a field on this long-lived service survives.
     */
    private val backoff = RateLimitBackoff()

    /**
     * Tracks [SendResult.AuthRejected] outcomes so the service can stop itself when the server
     * keeps rejecting the credentials.
     */
    private val authRejections = AuthRejectionTracker()

    override fun onCreate() {
        super.onCreate()
        // This must be assigned before startForegroundSafely, whose SecurityException handler
        // writes through container.
        container = (application as LanratorApplication).container
        locationSource = LocationSourceFactory.create(this) {
            container.preferences.intervalSeconds
        }
        // Runs in onCreate so the service enters the foreground before any command is handled, as
        // Android requires soon after startForegroundService. A refused start is handled inside
        // and ends in stopSelf.
        startForegroundSafely(text = "Preparing to report location…")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTracking()
            return START_NOT_STICKY
        }
        startTracking()
        // Sticky restarts redeliver a null intent. Its action is not ACTION_STOP, so tracking
        // resumes.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        loopJob?.cancel()
        scope.cancel()
        isRunning = false
        // Guards the case where onDestroy runs before onCreate assigned container.
        if (this::container.isInitialized) {
            container.trackingState.setTrackingHealth(
                trackingEnabled = container.preferences.trackingEnabled,
                serviceRunning = false,
            )
        }
        super.onDestroy()
    }

    private fun startTracking() {
        // Repeated START commands, including sticky restarts, reuse the running loop instead of
        // launching a second one.
        if (loopJob?.isActive == true) return
        isRunning = true
        // Fresh session: the auth-rejection tracker starts clean and any stale re-auth flag
        // is cleared.
        authRejections.reset()
        container.trackingState.clearNeedsReauth()
        container.trackingState.setTrackingHealth(trackingEnabled = true, serviceRunning = true)
        container.preferences.trackingEnabled = true
        loopJob = scope.launch {
            TickLoop.run(
                // Re-read the interval each cycle so a changed interval takes effect next tick.
                intervalMsProvider = { container.preferences.intervalSeconds * 1_000L },
                tick = { runTick() },
                onError = { error ->
                    val message = "Tracking tick failed: ${error.message ?: error::class.java.simpleName}"
                    container.trackingState.recordTickError(message)
                    updateNotification(message)
                },
            )
        }
    }

    private fun stopTracking() {
        loopJob?.cancel()
        loopJob = null
        isRunning = false
        container.trackingState.setTrackingHealth(trackingEnabled = false, serviceRunning = false)
        container.preferences.trackingEnabled = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private suspend fun runTick() {
        val url = container.preferences.instanceUrl
        val username = container.preferences.username
        val secret = container.secrets.secret()
        // Any missing credential skips the tick without stopping the service. The next tick checks
        // again.
        if (url == null || username == null || secret == null) {
            // Not configured yet — keep service alive message visible but don't crash.
            container.trackingState.recordResult(SendResult.NotConfigured)
            updateNotification("Not configured — sign in from Setup.")
            return
        }

        val host = LanratorUrl.host(url)
        if (host == null) {
            container.trackingState.recordResult(SendResult.NotConfigured)
            updateNotification("Instance URL is invalid — check Setup.")
            return
        }

        // The pin is looked up on every tick, so a changed pin takes effect on the next report.
        val client = clientFor(url, container.fingerprints.pinFor(host))

        val battery = BatteryReader.read(this)
        // Battery is recorded before the fix is attempted, so it is stored even when no location
        // is obtained.
        container.trackingState.recordBattery(battery?.percent, battery?.charging)

        // Hold the wake lock across fix acquisition and report.
        withWakeLock(
            acquire = { acquireWakeLock() },
            release = { lock ->
                if (lock.isHeld) lock.release()
            },
        ) {
            val location = locationSource.currentLocation()
            val payload = location?.let {
                // `location.accuracy` is only meaningful when the provider reported a value;
                // otherwise omit `acc` rather than send a bogus 0.0.
                val acc = if (it.hasAccuracy()) it.accuracy.toDouble() else null
                LocationReport(it.latitude, it.longitude, acc, battery?.percent, battery?.charging)
            }

            // Accuracy gate: a fix worse than the threshold is held and not reported. No fix at
            // all ([payload] == null) passes through to the coordinator unchanged.
            when (val action = TickWiring.fixAction(payload?.acc, container.preferences.accuracyThresholdM)) {
                is TickWiring.FixAction.Hold -> {
                    val acc = action.accuracyM
                    val threshold = action.thresholdM
                    TickWiring.recordHeldFix(
                        recordFix = { container.trackingState.recordFix() },
                        recordHold = { container.trackingState.recordAccuracyHold(acc, threshold) },
                    )
                    updateNotification(action.notification)
                    // A held fix ends the tick without contacting the server. The wake lock is
                    // still released by withWakeLock.
                    return@withWakeLock
                }
                TickWiring.FixAction.Report -> Unit
            }
            // A usable fix got through, so the accuracy hold is cleared.
            if (payload != null) container.trackingState.clearAccuracyHold()

            // A fresh coordinator is built each tick. Only the backoff passed in carries state
            // between ticks.
            val outcome = ReportCoordinator(
                client = client,
                username = username,
                secret = secret,
                state = container.trackingState,
                backoff = backoff,
            ).report(payload)
            if (authRejections.onResult(outcome)) {
                // Persistent rejection: stop and wait for the user to sign in again.
                container.trackingState.recordAuthRejectedStop()
                NotificationHelper.showError(
                    this,
                    SendResult.AuthRejected.userMessage()
                        ?: "Authentication rejected by the server. Sign in again from Setup.",
                )
                // This cancels the loop running this tick and persists trackingEnabled as false,
                // so tracking stays off until it is started again.
                stopTracking()
                return@withWakeLock
            }
            // The payload check lets the text tell "no fix" apart from a report outcome.
            updateNotification(TickWiring.notificationText(outcome, payload != null))
        }
    }

    private fun acquireWakeLock(): PowerManager.WakeLock? {
        val manager = getSystemService(PowerManager::class.java) ?: return null
        return manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // With reference counting off, one release frees the lock however often it was
            // acquired. The timeout caps the hold if a tick hangs.
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    /** Reuses one [LanratorClient] until the instance URL or its pin actually changes. */
    private fun clientFor(url: String, pin: String?): LanratorClient {
        val key = url to pin
        val cached = cachedClient
        // Both the client and its key must match. A null cache always builds a new client.
        if (cached != null && cachedClientKey == key) return cached
        return LanratorClient(baseUrl = url, pinnedSha256 = pin).also {
            cachedClient = it
            cachedClientKey = key
        }
    }

    /**
     * Starts the foreground service (with the location type on API 29+). If the system refuses
     * with a [SecurityException], tracking is marked off, the error is recorded and shown, and
     * the service stops.
     */
    private fun startForegroundSafely(text: String) {
        val notification = NotificationHelper.build(this, text)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: SecurityException) {
            // The service is being refused, so both the state and the preference are turned off to
            // keep it from looking active.
            container.trackingState.setTracking(false)
            container.preferences.trackingEnabled = false
            val message = "Tracking could not start: ${e.message ?: "location permission missing"}"
            container.trackingState.recordTickError(message)
            NotificationHelper.showError(this, message)
            stopSelf()
        }
    }

    internal fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, NotificationHelper.build(this, text))
    }

    companion object {
        private const val WAKE_LOCK_TAG = "lanrator:tracking-tick"
        /**
         * 2 × 60 × 1000 = 120000 ms, which bounds the wake lock held by one tick.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 2 * 60 * 1_000L
        const val ACTION_START = "com.lanrator.companion.action.START"
        const val ACTION_STOP = "com.lanrator.companion.action.STOP"

        /**
         * Written on the service's thread and read by callers on other threads, so it is volatile.
         */
        @Volatile
        private var isRunning: Boolean = false

        fun isRunning(): Boolean = isRunning

        fun start(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).setAction(ACTION_STOP)
            // The stop intent needs no foreground start of its own, because onCreate already calls
            // startForegroundSafely.
            context.startService(intent)
        }
    }
}
