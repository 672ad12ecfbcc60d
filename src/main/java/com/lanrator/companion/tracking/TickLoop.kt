package com.lanrator.companion.tracking

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The foreground tracking loop. It runs one tick at a time and schedules tick(t+1) only
 * AFTER tick(t) completes (success, gate-suppressed, OR failed). It never buffers anything
 * between ticks.
 *
 * It is deliberately small and pure: a `delay` between ticks throttles but never queues, an
 * exception from one tick never aborts or stacks ahead of the next ([run] logs nothing here —
 * the caller's `onError` does), and cancellation (coroutine `isActive`) stops the loop cleanly.
 */
object TickLoop {
    /**
     * Fixed-interval convenience wrapper over the provider form.
     */
    suspend fun run(
        intervalMs: Long,
        tick: suspend () -> Unit,
        onError: suspend (Throwable) -> Unit,
        delayFor: suspend (Long) -> Unit = { delay(it) },
    ) = run({ intervalMs }, tick, onError, delayFor)

    /**
     * Run ticks until the enclosing coroutine is cancelled. After each tick attempt the loop
     * waits [intervalMsProvider]() (read fresh so a mid-tracking interval change takes effect on
     * the NEXT tick), NEVER overlapping. Both "success" and "failure" fall through to the same
     * `delay` — the next tick fires only when this one has returned.
     *
     * @param intervalMsProvider read after each tick attempt
     * @param tick one tick
     * @param onError called with any non-cancellation failure — no retry, nothing is stashed; it
     *   only surfaces the error. If it throws, that failure is ignored and the next interval
     *   still fires.
     * @param delayFor suspends between ticks (`delay` by default)
     */
    suspend fun run(
        intervalMsProvider: () -> Long,
        tick: suspend () -> Unit,
        onError: suspend (Throwable) -> Unit,
        delayFor: suspend (Long) -> Unit = { delay(it) },
    ) {
        // isActive is checked only before each tick. Cancellation during a tick or the delay
        // surfaces as a CancellationException from that call, not from this check.
        while (coroutineContext.isActive) {
            try {
                tick()
            } catch (c: CancellationException) {
                // This must precede the Throwable catch. Otherwise cancellation would be handed to
                // onError as an ordinary failure and the loop would go on to delay.
                throw c                                  // coroutine cancellation stops the loop — never swallowed
            } catch (t: Throwable) {
                // onError is non-aborting by contract, but guard anyway: if the caller's onError
                // itself throws, the loop must STILL move on to the next interval rather than die.
                try {
                    onError(t)                           // no retry, no buffering — surface only
                } catch (c: CancellationException) {
                    // Cancellation raised inside onError still ends the loop. Only other
                    // throwables from onError are dropped.
                    throw c
                } catch (ignored: Throwable) {
                }
            }
            // The provider is read after the attempt, so a new interval applies from the next
            // wait. With delay, zero or negative returns at once, so ticks run back to back.
            delayFor(intervalMsProvider())               // after completion/failure, wait THE CURRENT interval, then fire the next tick
        }
    }
}
