package com.lanrator.companion.tracking

/** Freshness policy for a cached last-known fix: prefer a recently cached fix,
 *  but never past its validity window.
 *
 *  The window scales with the polling interval (two intervals).
 *
 *  Time is passed explicitly (`nowMs`) so the policy is pure. */
object LastKnownFix {

    /** Maximum freshness window for a cached last-known fix: two polling
     *  intervals, with the interval taken as at least one second. */
    fun maxAgeMs(intervalSeconds: Int): Long =
        intervalSeconds.coerceAtLeast(1) * 2_000L

    /**
     * Of [fixes] (mapped to epoch-ms by [timeOf]), return the freshest one that is
     * within [maxAgeMs] of [nowMs], or null when none qualifies.
     */
    fun <T> freshest(fixes: List<T>, nowMs: Long, maxAgeMs: Long, timeOf: (T) -> Long): T? =
        fixes.filter { nowMs - timeOf(it) <= maxAgeMs }.maxByOrNull(timeOf)
}
