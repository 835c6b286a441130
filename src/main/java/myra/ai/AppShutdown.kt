/*
 * Ends what is live before the app exits: the open lesson player, which the lesson view registers
 * while it is open. Safe to call more than once.
 */
package myra.ai

import java.util.concurrent.CopyOnWriteArraySet
import java.util.logging.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import myra.media.LessonMediaPlayer
import myra.media.LessonPlaybackPhase

object AppShutdown {
    private val logger: Logger = Logger.getLogger("myra.ai")
    private val live = CopyOnWriteArraySet<LessonMediaPlayer>()

    fun register(player: LessonMediaPlayer) {
        live.add(player)
    }

    fun unregister(player: LessonMediaPlayer) {
        live.remove(player)
    }

    /** Closes the live players and waits, up to two seconds, until they report Closed. */
    suspend fun run(reason: String) {
        val ended = hangUpAll(reason)
        withTimeoutOrNull(2_000) {
            ended.forEach { player -> player.playback.first { it.phase == LessonPlaybackPhase.Closed } }
        }
    }

    /** Closes the live players without waiting and returns them. */
    fun hangUpAll(reason: String): List<LessonMediaPlayer> {
        val ended = live.toList()
        live.removeAll(ended.toSet())
        ended.forEach {
            logger.info("Closing lesson player: $reason")
            it.close()
        }
        return ended
    }
}
