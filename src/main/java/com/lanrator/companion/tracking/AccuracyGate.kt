package com.lanrator.companion.tracking

import kotlin.math.roundToInt

/** Filters out low-accuracy fixes: fixes with accuracy worse (larger) than the
 *  threshold are held back rather than posted. */
object AccuracyGate {

    /** An unknown accuracy (null [acc]) passes; we only drop fixes we can
     *  measure and find too inaccurate. */
    fun shouldPush(acc: Double?, thresholdM: Int): Boolean {
        if (acc == null) return true
        // A fix exactly at the threshold still passes: 25.0 m against 25 m is pushed, while 25.1 m
        // is held.
        return acc <= thresholdM
    }

    fun holdMessage(acc: Double, thresholdM: Int): String =
        "Held: fix accurate to ${acc.roundToInt()} m, threshold $thresholdM m"
}
