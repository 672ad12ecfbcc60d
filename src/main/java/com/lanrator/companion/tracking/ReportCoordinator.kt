package com.lanrator.companion.tracking

import com.lanrator.companion.net.LanratorClient
import com.lanrator.companion.net.LocationReport
import com.lanrator.companion.net.SendResult

/**
 * Sends location reports through [LanratorClient], applying the tick-based rate-limit backoff and
 * recording every attempt outcome in [TrackingStateStore].
 */
class ReportCoordinator(
    private val client: LanratorClient,
    private val username: String,
    private val secret: String,
    private val state: TrackingStateStore,
    private val backoff: RateLimitBackoff = RateLimitBackoff(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Sends [report] (null when no fresh fix was available), applying backoff and recording the
     * outcome. Returns the resulting [SendResult].
     */
    fun report(report: LocationReport?): SendResult {
        // A missing fix never reaches the backoff, so it consumes no skip.
        if (report == null) {
            val result = SendResult.NoFix
            state.recordResult(result, clock())
            return result
        }
        // Recorded before the backoff check, so skipped reports still count as a fix.
        state.recordFix(clock())
        if (!backoff.shouldAttemptAt(clock())) {
            val result = SendResult.SkippedByBackoff
            state.recordResult(result, clock())
            return result
        }
        val result = client.recordLocation(username, secret, report)
        backoff.recordResult(result)
        state.recordResult(result, clock())
        return result
    }

    /**
     * Evaluated with the backoff's own clock, not this class's clock.
     */
    val isBackingOff: Boolean get() = backoff.isBackingOff()
}
