package com.lanrator.companion.tracking

import com.lanrator.companion.net.SendResult
import com.lanrator.companion.net.userMessage
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrackingStateStore(
    private val clock: () -> Long = { System.currentTimeMillis() },
    initialError: String? = null,
    private val persistError: (String?) -> Unit = {},
) {
    // initialError seeds lastError, so an error supplied at construction shows before any tick
    // runs.
    private val _status = MutableStateFlow(TrackingStatus(lastError = initialError))

    /**
     * Observable tracking status.
     */
    val status: StateFlow<TrackingStatus> = _status.asStateFlow()

    // The day is taken from the injected clock at construction. Sends are counted against this day
    // until resetDailyIfNeeded sees a different day-of-year.
    private var dayOfYear: Int = dayOfYear(clock())

    /**
     * Set whether tracking is on; clears the needs-resume flag.
     */
    fun setTracking(on: Boolean) {
        _status.value = _status.value.copy(tracking = on, trackingNeedsResume = false)
    }

    fun recordAuthRejectedStop() {
        val message = SendResult.AuthRejected.userMessage()
            ?: "Authentication rejected by the server. Sign in again from Setup."
        // Clearing trackingNeedsResume along with tracking keeps the stop from being reported as
        // something to resume. needsReauth stays set until clearNeedsReauth.
        _status.value = _status.value.copy(
            tracking = false,
            lastError = message,
            lastSendSucceeded = false,
            trackingNeedsResume = false,
            needsReauth = true,
        )
        // The auth message is persisted like any other error, so it survives through initialError.
        persistError(message)
    }

    fun clearNeedsReauth() {
        if (!_status.value.needsReauth) return
        _status.value = _status.value.copy(needsReauth = false)
    }

    fun setTrackingHealth(trackingEnabled: Boolean, serviceRunning: Boolean) {
        // Status shows tracking only when it is both enabled and actually running.
        _status.value = _status.value.copy(
            tracking = trackingEnabled && serviceRunning,
            trackingNeedsResume = TrackingHealthDecision.needsResume(trackingEnabled, serviceRunning),
        )
    }

    fun recordTickError(message: String) {
        _status.value = _status.value.copy(
            lastError = message,
            lastSendSucceeded = false,
        )
        persistError(message)
    }

    fun recordBattery(percent: Int?, charging: Boolean?) {
        _status.value = _status.value.copy(batteryPercent = percent, charging = charging)
    }

    /**
     * Stamp the time of the last usable fix. One timestamp, no per-fix history.
     */
    fun recordFix(at: Long = clock()) {
        _status.value = _status.value.copy(lastFixAt = at)
    }

    /**
     * Apply one send outcome. [SendResult.Success] clears the error, increments the local day
     * counter, and stamps the send time. Any other result records its user-facing message as
     * the error. The day counter is reset first when the day has changed.
     */
    fun recordResult(
        result: SendResult,
        now: Long = clock(),
    ) {
        // The reset runs before current is read, so the first success of a new day counts from 0
        // to 1.
        resetDailyIfNeeded(now)
        val current = _status.value
        if (result is SendResult.Success) {
            _status.value = current.copy(
                lastSuccessfulSendAt = now,
                pointsSentToday = current.pointsSentToday + 1,
                lastError = null,
                lastSendSucceeded = true,
            )
            persistError(null)
        } else {
            // userMessage may be null. Then lastError becomes null and null is persisted, even
            // though lastSendSucceeded is false.
            val message = result.userMessage()
            _status.value = current.copy(
                lastError = message,
                lastSendSucceeded = false,
            )
            persistError(message)
        }
    }

    /**
     * Record the accuracy and threshold of a fix that was held on-device instead of POSTed.
     * A hold is NOT an error, so the error ledger is untouched.
     */
    fun recordAccuracyHold(
        accuracyM: Int,
        thresholdM: Int,
    ) {
        // Neither lastError nor persistError is touched here. A hold leaves the last error shown.
        _status.value = _status.value.copy(lastHeldAccuracyM = accuracyM, lastHeldThresholdM = thresholdM)
    }

    /** Drop the held-fix detail, if any. */
    fun clearAccuracyHold() {
        val current = _status.value
        if (current.lastHeldAccuracyM == null && current.lastHeldThresholdM == null) return
        _status.value = current.copy(lastHeldAccuracyM = null, lastHeldThresholdM = null)
    }

    /**
     * Clear the last user-facing tracking error.
     */
    fun clearError() {
        _status.value = _status.value.copy(lastError = null)
        persistError(null)
    }

    private fun resetDailyIfNeeded(now: Long) {
        val nowDay = dayOfYear(now)
        if (nowDay != dayOfYear) {
            dayOfYear = nowDay
            _status.value = _status.value.copy(pointsSentToday = 0)
        }
    }

    // Calendar.getInstance uses the default time zone, so the day changes at local midnight.
    // DAY_OF_YEAR ranges from 1 to 366.
    private fun dayOfYear(time: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        return cal.get(Calendar.DAY_OF_YEAR)
    }
}
