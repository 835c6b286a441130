/*
 * Drives a real desktop lesson player through its playback state flow, building it the way the app
 * does: the resources directory is set as a system property, then the factory creates the player
 * on the Swing event thread. Every step issues a command and then blocks until a matching playback
 * state arrives. One test plays, pauses and seeks the bundled placeholder clip. The other reports
 * a missing file and then an undecodable one on the same player.
 */
package myra.desktop.media

import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import myra.media.LessonMediaPlayer
import myra.media.LessonPlayback
import myra.media.LessonPlaybackError
import myra.media.LessonPlaybackPhase
import myra.media.LessonSource

class LessonPlayerTest {
    /**
     * The first emission that satisfies the predicate is returned. If none arrives within 15
     * seconds, the timeout throws and the test fails instead of hanging.
     */
    private fun LessonMediaPlayer.await(what: (LessonPlayback) -> Boolean): LessonPlayback =
        runBlocking { withTimeout(15_000) { playback.first(what) } }

    /** The player as the app makes it: the factory over the resources dir, created on the EDT. */
    private fun playerOver(resources: Path): LessonMediaPlayer {
        // This is set before the factory is called, so bundled names such as notes.mp4 resolve
        // under this directory's lessons folder.
        System.setProperty("compose.application.resources.dir", resources.toAbsolutePath().toString())
        val factory = desktopLessonMediaFactory()!!
        var made: LessonMediaPlayer? = null
        // invokeAndWait blocks until the event thread has run the block, so made is assigned
        // before it is read below.
        SwingUtilities.invokeAndWait { made = factory.create() }
        return made!!
    }

    @Test
    fun placeholderClipPlaysPausesAndSeeks() {
        val player = playerOver(Path.of("app-resources"))
        player.load(LessonSource(bundledFile = "placeholder.mp4"), 0)
        val ready = player.await { it.phase == LessonPlaybackPhase.Ready }
        // A window is used rather than an exact figure, so the check does not depend on how the
        // duration is rounded.
        assertTrue(ready.durationMillis in 3_500..4_500, "duration ${ready.durationMillis}")
        player.play()
        player.await { it.phase == LessonPlaybackPhase.Playing }
        // Waiting for the position to pass 300 ms proves playback really advanced before the
        // pause.
        player.await { it.positionMillis > 300 }
        player.pause()
        player.await { it.phase == LessonPlaybackPhase.Paused }
        player.seek(2_500)
        // The clip is accepted within 250 ms either side of the 2500 ms seek target.
        player.await { it.positionMillis in 2_250..2_750 }
        player.close()
        player.await { it.phase == LessonPlaybackPhase.Closed }
    }

    @Test
    fun missingAndBrokenFilesAreReported() {
        val resources = Files.createTempDirectory("resources")
        // The file exists under lessons with a video extension, but its contents are text, so it
        // is found yet cannot be decoded.
        Files.writeString(Files.createDirectory(resources.resolve("lessons")).resolve("notes.mp4"), "not a video")
        val player = playerOver(resources)
        player.load(LessonSource(bundledFile = "gone.mp4"), 0)
        assertEquals(LessonPlaybackError.SourceMissing, player.await { it.phase == LessonPlaybackPhase.Error }.error)
        player.load(LessonSource(bundledFile = "notes.mp4"), 0)
        // The wait matches on the error itself, not on the Error phase, so the earlier
        // SourceMissing state cannot satisfy it.
        assertEquals(LessonPlaybackError.DecodeFailed, player.await { it.error == LessonPlaybackError.DecodeFailed }.error)
        player.close()
    }
}
