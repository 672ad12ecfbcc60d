/*
 * Drives LocationTrackingService the way Android starts it and checks what one tracking tick does
 * with a poor fix, with no fix, with repeated 401 rejections and with a 429. Each service test
 * signs in against the stub server and sets up the device through shadows. It then starts the
 * service with ACTION_START and idles until a condition on the notification or the tracking status
 * holds. The points the stub recorded for alice show whether anything was sent. The rate-limit
 * test builds a ReportCoordinator directly against a TLS mock, so a shared fake clock can be moved
 * between reports.
 */
package com.lanrator.companion.tracking

import android.content.Intent
import android.location.LocationManager
import com.lanrator.companion.AppTestBase
import com.lanrator.companion.AppTestBase.Companion.baseUrl
import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LocationReport
import com.lanrator.companion.net.SendResult
import com.lanrator.companion.stubs.StubLanratorServer
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The branches of one tracking tick, run by the service as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class ServiceTickTest : AppTestBase() {
    /**
     * A new stub with the single account alice exists for each test instance, and stopServer shuts
     * it down after each test.
     */
    private val server = StubLanratorServer(mapOf("alice" to "wonderland")).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Reads the current value of the shared tracking status flow, so each poll in idleUntil sees
     * the latest state.
     */
    private val status get() = container.trackingState.status.value

    /**
     * create() followed by startCommand mirrors the order Android uses to start a service.
     * Destroying in `finally` keeps a failed or timed-out wait from leaving the service running
     * into the next test.
     */
    private fun runService(until: () -> Boolean) {
        val intent = Intent(app, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_START)
        val service = Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1)
        try {
            idleUntil(condition = until)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun aFixLessAccurateThanTheThresholdIsHeldAndNotSent() {
        signIn(server)
        deviceHasFix(48.85, 2.35, 80f)
        // No threshold is set in this test, so the default of 30 m applies. An 80 m fix is over
        // it, so the tick holds the fix and records both numbers instead of sending.
        runService { notificationText(NotificationHelper.NOTIFICATION_ID) == "Held: fix accurate to 80 m, threshold 30 m" }
        assertEquals(80, status.lastHeldAccuracyM)
        assertEquals(30, status.lastHeldThresholdM)
        assertTrue(server.pointsOf("alice").isEmpty())
    }

    @Test
    fun withoutAFixTheStatusSaysSoAndNothingIsSent() {
        signIn(server)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Disabling the GPS, network and passive providers leaves the service no source for a fix,
        // so the tick ends with the no-fix error.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            locations.setProviderEnabled(provider, false)
        }
        runService { status.lastError != null }
        assertEquals("No location fix yet. Waiting for a GPS or network fix.", status.lastError)
        assertTrue(server.pointsOf("alice").isEmpty())
    }

    @Test
    fun threeRejectedSecretsInARowStopTrackingAndAskForSignIn() {
        signIn(server)
        // This secret is not what the stub accepts for alice, so every report comes back rejected.
        // The one-second interval makes the ticks follow each other quickly enough for three
        // rejections in a row.
        container.secrets.store("0".repeat(64))
        container.preferences.intervalSeconds = 1
        // The phone keeps getting fresh fixes while the ticks run.
        runService {
            // The fix is renewed on every poll, so each tick has a fresh location and reaches the
            // server. The wait ends only once both the reauth flag is set and the tracking
            // preference is off.
            deviceHasFix(48.85, 2.35, 5f)
            status.needsReauth && !container.preferences.trackingEnabled
        }
        assertFalse(container.preferences.trackingEnabled)
        assertFalse(status.tracking)
        assertTrue(notificationText(NotificationHelper.ERROR_NOTIFICATION_ID)!!.startsWith("Authentication rejected by the server (401)"))
    }

    @Test
    fun aRateLimitSkipsTheNextReportsUntilRetryAfterHasPassed() {
        val mock = tlsServer()
        // The backoff and the coordinator read the same `now`, so one advance moves both clocks.
        var now = 1_000_000L
        val coordinator = ReportCoordinator(
            client = LanratorClient(mock.baseUrl(), certificateSha256),
            username = "alice",
            secret = "s",
            state = container.trackingState,
            backoff = RateLimitBackoff(clock = { now }),
            clock = { now },
        )
        val report = LocationReport(1.0, 2.0)
        mock.enqueue(MockResponse().setResponseCode(429).addHeader("Retry-After", "30"))
        // Retry-After of 30 s is returned as RateLimited(30). At +29 s the report is skipped
        // without a request. At +30 s it is sent again, so only two requests reach the mock in
        // total.
        assertEquals(SendResult.RateLimited(30), coordinator.report(report))
        now += 29_000
        assertEquals(SendResult.SkippedByBackoff, coordinator.report(report))
        now += 1_000
        mock.enqueue(MockResponse())
        assertEquals(SendResult.Success, coordinator.report(report))
        assertEquals(2, mock.requestCount)
        mock.shutdown()
    }
}
