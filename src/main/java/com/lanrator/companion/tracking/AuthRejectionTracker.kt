package com.lanrator.companion.tracking

import com.lanrator.companion.net.SendResult

/** Detects a sustained credential rejection so the foreground service can stop
 *  posting with a definite error. [maxConsecutive] [SendResult.AuthRejected]
 *  results in a row count as a definite rejection. Only a
 *  [SendResult.Success] resets the run; other results leave it unchanged. */
class AuthRejectionTracker(private val maxConsecutive: Int = MAX_CONSECUTIVE_AUTH_REJECTIONS) {

    private var consecutive = 0

    /** Feed the outcome of every send. Returns true for every auth rejection
     *  once [maxConsecutive] of them have accumulated in a row. */
    fun onResult(result: SendResult): Boolean = when (result) {
        is SendResult.AuthRejected -> {
            // With the default of 3, the third rejection in a row and every later one return true,
            // until a Success clears the run.
            consecutive++
            consecutive >= maxConsecutive
        }
        is SendResult.Success -> {
            consecutive = 0
            false
        }
        else -> false
    }

    /**
     * Clears the run without needing a Success.
     */
    fun reset() {
        consecutive = 0
    }

    companion object {
        const val MAX_CONSECUTIVE_AUTH_REJECTIONS = 3
    }
}
