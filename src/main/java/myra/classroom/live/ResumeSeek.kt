/*
 * Keeps a position that playback should resume at: the player seeks there when it starts playing
 * elsewhere, and the published position holds the target until the player reaches it.
 */
package myra.classroom.live

import kotlin.math.abs

class ResumeSeek {
    private var target: Long? = null
    /** When the target was first waited for; after GIVE_UP_MILLIS the real position is published. */
    private var since: Long? = null

    fun arm(target: Long) {
        this.target = target
        since = null
    }

    /** The position to seek to when playback started away from the target, else null. */
    fun onPlaying(current: Long, now: Long): Long? {
        val wanted = target ?: return null
        if (reached(current, wanted, now)) return null
        return wanted
    }

    /** The position to publish for a reported player position. */
    fun report(position: Long, now: Long): Long {
        val wanted = target ?: return position
        return if (reached(position, wanted, now)) position else wanted
    }

    fun clear() {
        target = null
        since = null
    }

    private fun reached(position: Long, wanted: Long, now: Long): Boolean {
        val waitingSince = since ?: now.also { since = it }
        val done = abs(position - wanted) <= TOLERANCE_MILLIS || now - waitingSince > GIVE_UP_MILLIS
        if (done) clear()
        return done
    }

    private companion object {
        const val TOLERANCE_MILLIS = 250L
        const val GIVE_UP_MILLIS = 3_000L
    }
}
