/*
 * Reports a resume is needed only when tracking is enabled but its service isn't running.
 */
package com.lanrator.companion.tracking

object TrackingHealthDecision {
    fun needsResume(trackingEnabled: Boolean, serviceRunning: Boolean): Boolean =
        trackingEnabled && !serviceRunning
}
