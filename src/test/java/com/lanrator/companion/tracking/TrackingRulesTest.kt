/*
 * Unit tests for the pure tracking rules, with no Android runtime. They cover the accuracy gate
 * and the notification wording in TickWiring, rate-limit backoff, counting repeated authentication
 * rejections, TickLoop's handling of errors and cancellation, the age window for a cached fix, the
 * boot-start decision and TrackingStateStore. Clocks and delays are passed in as lambdas, so plain
 * variables control time and every step is deterministic.
 */
package com.lanrator.companion.tracking

import com.lanrator.companion.net.SendResult
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccuracyRulesTest {
    @Test
    fun onlyMeasuredFixesWorseThanTheThresholdAreHeld() {
        // A null accuracy means the fix was not measured, and it is pushed. A value equal to the
        // threshold passes, while 30.1 against 30 is held.
        assertTrue(AccuracyGate.shouldPush(null, 30))
        assertTrue(AccuracyGate.shouldPush(30.0, 30))
        assertFalse(AccuracyGate.shouldPush(30.1, 30))
        assertEquals(TickWiring.FixAction.Report, TickWiring.fixAction(null, 30))
        // 42.5 m is rounded to 43, both in the held value and in the message.
        assertEquals(
            TickWiring.FixAction.Hold(43, 30, "Held: fix accurate to 43 m, threshold 30 m"),
            TickWiring.fixAction(42.5, 30),
        )
    }

    @Test
    fun theNotificationNamesTheOutcome() {
        assertEquals("Location reported successfully.", TickWiring.notificationText(SendResult.Success, true))
        assertEquals(
            "No location fix yet. Waiting for a GPS or network fix.",
            TickWiring.notificationText(SendResult.NoFix, false),
        )
        assertEquals(
            "Rate limited by the server (429). Backing off before the next report (server asked to wait 30s).",
            TickWiring.notificationText(SendResult.RateLimited(30), true),
        )
    }
}

class BackoffRulesTest {
    @Test
    fun aRateLimitSkipsTwoTicksAndASuccessClearsTheBackoff() {
        // The clock stays at 0, so without Retry-After the backoff counts attempts instead of
        // time. The next two are refused and the third is allowed.
        val backoff = RateLimitBackoff(clock = { 0L })
        backoff.recordResult(SendResult.RateLimited(null))
        assertFalse(backoff.shouldAttemptAt(0))
        assertFalse(backoff.shouldAttemptAt(0))
        assertTrue(backoff.shouldAttemptAt(0))
        backoff.recordResult(SendResult.RateLimited(null))
        // A NetworkError after a rate limit does not end the backoff. Only the later Success
        // clears it.
        backoff.recordResult(SendResult.NetworkError("offline"))
        assertTrue(backoff.isBackingOff())
        backoff.recordResult(SendResult.Success)
        assertFalse(backoff.isBackingOff())
        assertTrue(backoff.shouldAttemptAt(0))
    }

    @Test
    fun retryAfterIsCappedAtAnHour() {
        val backoff = RateLimitBackoff(clock = { 0L })
        // A Retry-After of 1,000,000 s is capped at 3,600 s. With the record made at 0, attempts
        // are refused until 3,600,000 ms and allowed from then on.
        backoff.recordResult(SendResult.RateLimited(1_000_000))
        assertFalse(backoff.shouldAttemptAt(3_599_999))
        assertTrue(backoff.shouldAttemptAt(3_600_000))
    }

    @Test
    fun onlyThreeRejectionsInARowCountAndASuccessResetsTheRun() {
        // A NetworkError between rejections does not break the run, so the third AuthRejected
        // returns true. Further rejections keep returning true until a Success resets the count.
        val tracker = AuthRejectionTracker()
        assertFalse(tracker.onResult(SendResult.AuthRejected))
        assertFalse(tracker.onResult(SendResult.NetworkError("offline")))
        assertFalse(tracker.onResult(SendResult.AuthRejected))
        assertTrue(tracker.onResult(SendResult.AuthRejected))
        assertTrue(tracker.onResult(SendResult.AuthRejected))
        tracker.onResult(SendResult.Success)
        assertFalse(tracker.onResult(SendResult.AuthRejected))
    }
}

class TickLoopTest {
    @Test
    fun aFailedTickDoesNotStopTheLoopCancellationDoesAndTheIntervalIsReadAfterEachTick() = runBlocking {
        var interval = 1_000L
        var ticks = 0
        val errors = mutableListOf<String?>()
        val waits = mutableListOf<Long>()
        launch {
            TickLoop.run(
                intervalMsProvider = { interval },
                tick = {
                    ticks++
                    if (ticks == 1) error("boom")
                    if (ticks == 3) throw CancellationException("stopped")
                },
                onError = {
                    errors += it.message
                    error("a failing onError is ignored too")
                },
                delayFor = {
                    waits += it
                    interval = 2_000L
                },
            )
        }.join()
        assertEquals(3, ticks)
        assertEquals(listOf("boom"), errors)
        assertEquals(listOf(1_000L, 2_000L), waits)
    }
}

class FixAndBootRulesTest {
    @Test
    fun aCachedFixIsUsedOnlyWithinTwoIntervals() {
        // The maximum age is twice the interval in milliseconds, so 90 s gives 180,000 ms. An
        // interval of 0 still gives 2,000 ms.
        assertEquals(180_000L, LastKnownFix.maxAgeMs(90))
        assertEquals(2_000L, LastKnownFix.maxAgeMs(0))
        // With 10,000 as now and 5,000 as the maximum age, the newest time inside the window is
        // 9,000. A lone 1,000 is 9,000 ms old, so the result is null. The lambda maps each item to
        // its time.
        assertEquals(9_000L, LastKnownFix.freshest(listOf(1_000L, 9_000L, 5_000L), 10_000L, 5_000L) { it })
        assertNull(LastKnownFix.freshest(listOf(1_000L), 10_000L, 5_000L) { it })
    }

    @Test
    fun bootStartsTrackingOnlyWithTheSettingAServerAndCredentials() {
        assertTrue(BootStartDecision.shouldStartTrackingOnBoot(true, "https://lanrator.example", true))
        assertFalse(BootStartDecision.shouldStartTrackingOnBoot(false, "https://lanrator.example", true))
        // A URL of only spaces counts as no server.
        assertFalse(BootStartDecision.shouldStartTrackingOnBoot(true, "  ", true))
        assertFalse(BootStartDecision.shouldStartTrackingOnBoot(true, "https://lanrator.example", false))
    }
}

class TrackingStateStoreTest {
    @Test
    fun theDailyCountStartsAgainOnANewDay() {
        var now = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 23, 0) }.timeInMillis
        // The clock starts at 23:00 local time, so adding two hours below crosses midnight into
        // the next day.
        val store = TrackingStateStore(clock = { now })
        store.recordResult(SendResult.Success)
        store.recordResult(SendResult.Success)
        assertEquals(2, store.status.value.pointsSentToday)
        now += 2 * 60 * 60 * 1000L
        store.recordResult(SendResult.Success)
        assertEquals(1, store.status.value.pointsSentToday)
        assertEquals(now, store.status.value.lastSuccessfulSendAt)
        assertTrue(store.status.value.lastSendSucceeded)
    }

    @Test
    fun errorsArePersistedAHoldIsNotAnErrorAndASuccessClearsThem() {
        val persisted = mutableListOf<String?>()
        // persistError receives each change to lastError: the 500 message, then null on Success,
        // then the auth-stop message. The accuracy hold writes nothing, and the initial error is
        // shown without being persisted again.
        val store = TrackingStateStore(initialError = "earlier", persistError = { persisted += it })
        assertEquals("earlier", store.status.value.lastError)
        store.recordResult(SendResult.ServerError(500))
        val message = "The instance returned a server error (500). It may be down or misconfigured."
        assertEquals(message, store.status.value.lastError)
        store.recordAccuracyHold(80, 30)
        assertEquals(message, store.status.value.lastError)
        store.recordResult(SendResult.Success)
        assertNull(store.status.value.lastError)
        store.recordAuthRejectedStop()
        assertTrue(store.status.value.needsReauth)
        assertFalse(store.status.value.lastSendSucceeded)
        assertEquals(listOf(message, null, store.status.value.lastError), persisted)
    }

    @Test
    fun resumeIsNeededOnlyWhenEnabledButNotRunning() {
        val store = TrackingStateStore()
        // trackingNeedsResume is true only while tracking is enabled and the service is not
        // running. setTracking(true) clears it as well.
        store.setTrackingHealth(trackingEnabled = true, serviceRunning = false)
        assertTrue(store.status.value.trackingNeedsResume)
        assertFalse(store.status.value.tracking)
        store.setTrackingHealth(trackingEnabled = true, serviceRunning = true)
        assertFalse(store.status.value.trackingNeedsResume)
        assertTrue(store.status.value.tracking)
        store.setTrackingHealth(trackingEnabled = false, serviceRunning = false)
        assertFalse(store.status.value.trackingNeedsResume)
        store.setTrackingHealth(trackingEnabled = true, serviceRunning = false)
        store.setTracking(true)
        assertFalse(store.status.value.trackingNeedsResume)
    }
}
