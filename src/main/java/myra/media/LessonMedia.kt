/*
 * The lesson media contract: a factory that makes players, the player's commands and the playback
 * state it publishes, the sources it loads and the overlay it draws over the video.
 */
package myra.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

/** Makes a lesson player, or null when playback cannot start. */
fun interface LessonMediaFactory {
    fun create(): LessonMediaPlayer?
}

/** Null when this run has no lesson playback. */
val LocalLessonMediaFactory = staticCompositionLocalOf<LessonMediaFactory?> { null }

interface LessonMediaPlayer {
    val playback: StateFlow<LessonPlayback>
    /** True when the player draws the overlay itself through [renderOverlay]. */
    val drawsOverlay: Boolean

    @Composable
    fun Video(modifier: Modifier)

    /** [covered] is true while Compose content such as a menu lies over the video. */
    @Composable
    fun Video(modifier: Modifier, covered: Boolean)

    fun load(source: LessonSource, positionMillis: Long)
    fun play()
    fun pause()
    fun seek(positionMillis: Long)
    fun changeRate(rate: Float)
    fun setVolume(volume: Float)
    fun renderOverlay(overlay: LessonVideoOverlay?)
    fun close()
}

enum class LessonPlaybackPhase { Idle, Loading, Ready, Playing, Paused, Ended, Error, Closed }

enum class LessonPlaybackError { SourceMissing, DecodeFailed }

data class LessonPlayback(
    val source: LessonSource? = null,
    val phase: LessonPlaybackPhase = LessonPlaybackPhase.Idle,
    val positionMillis: Long = 0,
    val durationMillis: Long = 0,
    val stillOnly: Boolean = false,
    val hasAudio: Boolean = false,
    val error: LessonPlaybackError? = null,
)

/** A bundled file (relative to the lessons folder) or a url, with its known duration. */
data class LessonSource(
    val bundledFile: String? = null,
    val url: String? = null,
    val videoId: String? = null,
    val durationMs: Long = 0,
)

data class LessonVideoOverlay(
    val clipLabel: String,
    val caption: String? = null,
    val compact: Boolean = false,
)

/** The rounding and backdrop colour of the frame the video sits in. */
data class VideoFrame(val radius: Dp, val backdrop: Color)

val localVideoFrame = staticCompositionLocalOf { VideoFrame(radius = 12.dp, backdrop = Color(0xFFFCFAF7)) }
