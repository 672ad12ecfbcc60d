package com.lanrator.companion.tracking

import com.lanrator.companion.net.SendResult
import com.lanrator.companion.net.userMessage
import kotlin.math.roundToInt

/**
 * Pure, Android-free helpers for the tracking tick: [fixAction] decides whether a fix is
 * POSTed at all, and [notificationText] builds the foreground-notification string after a
 * tick attempt.
 */
object TickWiring {
    /**
     * Decide whether this tick should POST the fix ([FixAction.Report]) or hold it on-device
     * ([FixAction.Hold]). A null [accuracy] means there is nothing to gate on, so the fix is
     * reported unchanged. When an accuracy IS present it is gated against [thresholdM] by
     * [AccuracyGate]; a too-wide fix becomes a Hold carrying the rounded accuracy and a human
     * notification line.
     */
    fun fixAction(accuracy: Double?, thresholdM: Int): FixAction {
        // With no accuracy there is nothing to compare, so the fix is never held for accuracy.
        if (accuracy == null) return FixAction.Report
        if (AccuracyGate.shouldPush(accuracy, thresholdM)) return FixAction.Report
        // Only fixes the gate rejects get here. roundToInt rounds half up (42.5 becomes 43) and
        // throws on NaN.
        return FixAction.Hold(
            accuracyM = accuracy.roundToInt(),
            thresholdM = thresholdM,
            notification = AccuracyGate.holdMessage(accuracy, thresholdM),
        )
    }

    /** What to do with one sampled fix. */
    sealed interface FixAction {
        /** POST this fix as a normal tick. */
        data object Report : FixAction

        /** Hold the fix on-device (never POSTed); surface this notification instead. */
        data class Hold(
            /** Rounded reported accuracy, metres. */
            val accuracyM: Int,
            /** The user's threshold it exceeded, metres. */
            val thresholdM: Int,
            /** Human notification line. */
            val notification: String,
        ) : FixAction
    }

    /**
     * Record a held fix: invokes [recordFix], then [recordHold], in that order.
     */
    fun recordHeldFix(
        recordFix: () -> Unit,
        recordHold: () -> Unit,
    ) {
        recordFix()
        recordHold()
    }

    /**
     * Build the foreground-notification text after a tick's send result.
     *
     * - A [SendResult.Success] always reports the "Location reported successfully." confirmation.
     * - Any other result surfaces its human message (see [userMessage]).
     * - When that result has no message, the text shows plain progress — reporting if a fix was
     *   taken, otherwise waiting for a fix.
     */
    fun notificationText(
        result: SendResult,
        hadFix: Boolean,
    ): String =
        when (result) {
            // Success is matched before userMessage is consulted, so its confirmation never
            // depends on that lookup. Other results fall back to progress text only when
            // userMessage gives null.
            SendResult.Success -> "Location reported successfully."
            else -> result.userMessage() ?: if (hadFix) "Reporting…" else "Waiting for a fix…"
        }
}
