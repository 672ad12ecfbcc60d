package com.lanrator.companion.tracking

/**
 * Runs [block] while holding a wake lock obtained from [acquire], releasing it via
 * [release] the moment [block] finishes — whether it completes normally or throws.
 *
 * @param acquire obtains the lock to hold for the duration of [block].
 * @param release called with whatever [acquire] returned, if that is not `null`,
 *   in a `finally` — so a failure inside [block] still releases it.
 */
suspend fun <T> withWakeLock(
    acquire: () -> T?,
    release: (T) -> Unit,
    block: suspend () -> Unit,
) {
    // Taken before the try, so release never runs if acquire throws; a null lock still lets block
    // run, unguarded.
    val lock = acquire()
    try {
        block()
    } finally {
        if (lock != null) release(lock)
    }
}
