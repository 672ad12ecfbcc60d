package com.lanrator.companion.tracking

/**
 * A plain-data snapshot of the companion's tracking state, as rendered on the
 * status screen.
 *
 * @param lastFixAt time of the most recent location fix, or `null` if no fix
 *   has been acquired yet.
 * @param lastSuccessfulSendAt time of the most recent point batch the backend
 *   accepted, or `null` if none yet.
 * @param pointsSentToday points delivered to the backend today.
 * @param lastError the most recent error to surface to the user, or `null` if
 *   there is none.
 * @param lastSendSucceeded `true` while the most recent send to the backend
 *   succeeded.
 * @param batteryPercent the device battery level (0–100), or `null` if none is
 *   known.
 * @param charging whether the device is currently charging, or `null` when it
 *   isn't known.
 * @param backingOff `true` while delivery is waiting out a backoff delay before
 *   retrying.
 * @param lastHeldAccuracyM the most recently observed raw fix accuracy (metres)
 *   of a held point, or `null` if none has been held.
 * @param lastHeldThresholdM the accuracy threshold (metres) that
 *   [lastHeldAccuracyM] was judged against.
 * @param trackingNeedsResume `true` while tracking is stopped and has to be
 *   resumed.
 * @param needsReauth `true` when the device has to be re-authenticated.
 */
data class TrackingStatus(
    val tracking: Boolean = false,
    val lastFixAt: Long? = null,
    val lastSuccessfulSendAt: Long? = null,
    val pointsSentToday: Int = 0,
    val lastError: String? = null,
    val lastSendSucceeded: Boolean = false,
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val backingOff: Boolean = false,
    val lastHeldAccuracyM: Int? = null,
    val lastHeldThresholdM: Int? = null,
    val trackingNeedsResume: Boolean = false,
    val needsReauth: Boolean = false,
)
