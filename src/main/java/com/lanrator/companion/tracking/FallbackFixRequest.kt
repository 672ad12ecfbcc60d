package com.lanrator.companion.tracking

/**
 * Parameters for the [PlatformLocationSource] fallback's one-shot location
 * request.
 */
internal object FallbackFixRequest {
    /**
     * One second and one metre, in the units the suffixes name.
     */
    const val MIN_TIME_MS: Long = 1_000L
    const val MIN_DISTANCE_M: Float = 1f
}
