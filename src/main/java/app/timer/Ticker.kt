package app.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs a block at a fixed rate of one per interval ms, off the main thread (it may block on I/O), until the job is cancelled. */
object Ticker {

    /**
     * The first run is due at once, then one run per interval.
     */
    fun schedule(interval: Long, block: () -> Unit): Job = scheduleDelayed(0L, interval, block)

    fun scheduleDelayed(delay: Long, interval: Long, block: () -> Unit): Job {
        // Due times are in ms from the monotonic clock, so wall-clock changes do not shift them.
        var next = System.nanoTime() / 1_000_000 + delay
        return GlobalScope.launch(Dispatchers.IO) {
            while (isActive) {
                // A due time already past gives a non-positive delay, which returns at once. A
                // late run is then followed by catch-up runs rather than drift. Example: interval
                // 1000 and a 1500 ms block make the next run start immediately.
                delay(next - System.nanoTime() / 1_000_000)
                block()
                // The next due time advances from the previous due time, not from when the block
                // ended.
                next += interval
            }
        }
    }
}
