/*
 * Checks that formatDuration turns seconds into at most two units, largest first, with pluralized
 * names.
 */
package app.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DurationFormatterTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun showsTheLargestUnitAndTheNextUnlessZero() {
        // 3601 s is 1 hour, 0 minutes and 1 second. The second unit is zero, so only "1 hour"
        // shows, and seconds are never reached. Zero gives the singular "0 second".
        val expected = mapOf(
            0L to "0 second", 61L to "1 minute, 1 second", 122L to "2 minutes, 2 seconds",
            3601L to "1 hour", 7260L to "2 hours, 1 minute", 90061L to "1 day, 1 hour", 176400L to "2 days, 1 hour",
        )
        assertEquals(expected, expected.mapValues { DurationFormatter.formatDuration(RuntimeEnvironment.getApplication(), it.key) })
    }
}
