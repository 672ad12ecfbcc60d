package com.lanrator.companion.tracking

import com.lanrator.companion.net.SendResult

/**
 * Reporting pacer: a fixed-length skip cooldown after any rate limit, plus an optional extra
 * wait from `Retry-After`. After [SendResult.RateLimited], the next [skipTicksAfterRateLimit]
 * scheduled reports are not attempted (cheap in-memory decrements, no I/O). When [SendResult.RateLimited.retryAfterSeconds]
 * is present, reporting is also paused until that wall-clock time elapses (capped defensively).
 */
class RateLimitBackoff(
    private val skipTicksAfterRateLimit: Int = DEFAULT_SKIP_TICKS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    init {
        // Zero would let a rate limit arm no tick skip at all.
        require(skipTicksAfterRateLimit >= 1) { "skipTicksAfterRateLimit must be >= 1" }
    }

    private var skipRemaining = 0
    private var retryAfterUntilMs = 0L
    private var retryAfterPending = false

    /**
     * Returns true if the caller should report the current fix now. Each false return means a
     * tick-based skip was consumed after a [SendResult.RateLimited].
     */
    @Synchronized
    fun shouldAttempt(): Boolean {
        // With the default of 2, the two calls after a rate limit return false and the third
        // returns true.
        if (skipRemaining > 0) {
            skipRemaining--
            return false
        }
        return true
    }

    /**
     * Like [shouldAttempt], but honors `Retry-After` using [nowMs].
     */
    @Synchronized
    fun shouldAttemptAt(nowMs: Long): Boolean {
        // A pending Retry-After overrides the tick skip: no skips are consumed during the wait,
        // and any left are dropped once it ends.
        if (retryAfterPending) {
            if (nowMs < retryAfterUntilMs) return false
            retryAfterPending = false
            retryAfterUntilMs = 0L
            skipRemaining = 0
            return true
        }
        if (skipRemaining > 0) {
            skipRemaining--
            return false
        }
        return true
    }

    /**
     * Updates pacer state from [result]. [SendResult.RateLimited] arms the tick skip and optional
     * `Retry-After` wall-clock cooldown; [SendResult.Success] clears both.
     */
    @Synchronized
    fun recordResult(result: SendResult) {
        when (result) {
            is SendResult.RateLimited -> {
                // Re-armed in full on every rate limit, not added to any skips still left.
                skipRemaining = skipTicksAfterRateLimit
                // Negative values become 0 and values above an hour become 3600; e.g. 30 pauses
                // until clock() + 30_000 ms.
                val retryAfter = result.retryAfterSeconds?.coerceIn(0, MAX_RETRY_AFTER_SECONDS)
                if (retryAfter == null) {
                    retryAfterPending = false
                    retryAfterUntilMs = 0L
                } else {
                    retryAfterPending = true
                    retryAfterUntilMs = clock() + retryAfter * 1000L
                }
            }

            is SendResult.Success -> {
                skipRemaining = 0
                retryAfterUntilMs = 0L
                retryAfterPending = false
            }

            else -> Unit
        }
    }

    /** Number of tick-based skips still pending. */
    @get:Synchronized
    val remainingSkips: Int get() = skipRemaining

    /** Whether reporting is currently suppressed (Retry-After or tick skip). */
    @Synchronized
    fun isBackingOff(): Boolean = skipRemaining > 0 || (retryAfterPending && retryAfterUntilMs > clock())

    companion object {
        const val DEFAULT_SKIP_TICKS = 2
        // Upper bound on a server-requested Retry-After wait.
        const val MAX_RETRY_AFTER_SECONDS = 60L * 60L
    }
}
