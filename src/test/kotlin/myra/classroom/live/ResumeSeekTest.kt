/*
 * Drives ResumeSeek with explicit now values, so the 250 ms tolerance and the 3 s give-up are
 * tested without a real clock.
 */
package myra.classroom.live

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ResumeSeekTest {
    @Test
    fun playingAwayFromTheTargetSeeksThereAndThePublishedPositionHoldsIt() {
        val resume = ResumeSeek().apply { arm(10_000) }
        assertEquals(10_000, resume.onPlaying(0, now = 0))
        assertEquals(10_000, resume.report(100, now = 100))
        // 9_900 is within 250 of 10_000, so the target is reached and cleared. From then on,
        // positions such as 300 are published as reported.
        assertEquals(9_900, resume.report(9_900, now = 200))
        assertEquals(300, resume.report(300, now = 300))
        assertNull(resume.onPlaying(300, now = 400))
    }

    @Test
    fun startingAtTheTargetNeedsNoSeek() {
        val resume = ResumeSeek().apply { arm(5_000) }
        // 4_800 lies within 250 of 5_000, so no seek is returned and the target is cleared at
        // once.
        assertNull(resume.onPlaying(4_800, now = 0))
        assertEquals(1_000, resume.report(1_000, now = 10))
    }

    @Test
    fun aTargetNeverReachedIsGivenUpAfterThreeSeconds() {
        val resume = ResumeSeek().apply { arm(8_000) }
        assertEquals(8_000, resume.report(0, now = 1_000))
        // Waiting began at 1_000, and 4_000 − 1_000 = 3_000 is not over the limit, so the target
        // still holds. At 4_001 it is given up.
        assertEquals(8_000, resume.report(0, now = 4_000))
        assertEquals(20, resume.report(20, now = 4_001))
    }

    @Test
    fun clearAndReArm() {
        val resume = ResumeSeek().apply { arm(8_000) }
        resume.report(0, now = 0)
        resume.clear()
        assertEquals(50, resume.report(50, now = 10))
        resume.arm(2_000)
        // Re-arming resets the wait start, so waiting begins afresh at 10_000.
        assertEquals(2_000, resume.report(0, now = 10_000))
    }
}
