/*
 * The lesson view on Home: it lists the clips in the bundled lessons folder, plays the chosen one
 * through a player from LocalLessonMediaFactory, and offers play/pause, seeking, rate, volume and
 * full screen. The player is registered with AppShutdown while the view is open and closed when it
 * leaves; leaving also gives full screen back and a minimised window pauses the lesson.
 */
package myra.classroom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import myra.ai.AppShutdown
import myra.desktop.media.bundledLessonDirectory
import myra.media.LessonMediaPlayer
import myra.media.LessonPlaybackError
import myra.media.LessonPlaybackPhase
import myra.media.LessonSource
import myra.media.LessonVideoOverlay
import myra.media.LocalLessonMediaFactory

/**
 * These are the speeds offered in the rate menu. The value 1f matches the rate state's starting
 * value, so the label reads "1.0x" before any choice.
 */
private val rates = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

@Composable
fun ColumnScope.LessonView() {
    val factory = LocalLessonMediaFactory.current
    // The player is kept per factory, so a different factory yields a new player. A missing
    // factory, or one whose create returns null, gives the message below, and no effects or player
    // UI run.
    val player = remember(factory) { factory?.create() }
    if (player == null) {
        Text("บทเรียนไม่พร้อมใช้งานในเครื่องนี้", Modifier.padding(16.dp))
        return
    }
    val host = LocalClassroomHost.current
    // Keyed on the player, this effect registers it so AppShutdown can close it at exit. On
    // dispose, the player is unregistered before it is closed, so a later shutdown no longer lists
    // it. Full screen is then switched off through the host captured when the effect started.
    DisposableEffect(player) {
        AppShutdown.register(player)
        onDispose {
            AppShutdown.unregister(player)
            player.close()
            host?.setFullscreen?.invoke(false)
        }
    }
    // This reruns whenever the host's visibility changes. Only a false value, meaning minimised,
    // pauses. Becoming visible again does not resume, and with no host the key is null, so nothing
    // pauses.
    LaunchedEffect(host?.visible) { if (host?.visible == false) player.pause() }
    // The folder is listed once per composition. A missing folder, or a path that is not a
    // directory, gives an empty list and no clip buttons. Files are listed by name, sorted, with
    // the stream closed by use.
    val clips = remember {
        bundledLessonDirectory()?.takeIf { Files.isDirectory(it) }
            ?.let { dir -> Files.list(dir).use { files -> files.filter { it.isRegularFile() }.map { it.name }.sorted().toList() } }
            .orEmpty()
    }
    var chosen by remember { mutableStateOf<String?>(null) }
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button loads its clip at position 0, so pressing the chosen clip again restarts it.
        clips.forEach { clip ->
            OutlinedButton(onClick = {
                chosen = clip
                player.load(LessonSource(bundledFile = clip), 0)
            }) { Text(clip) }
        }
    }
    // The player controls appear only after a clip has been picked.
    chosen?.let { clip -> LessonPlayer(player, clip, host) }
}

/**
 * Everything shown is driven by the playback flow. Rate and volume are local state that is pushed
 * to the player on change and never read back from it.
 */
@Composable
private fun ColumnScope.LessonPlayer(player: LessonMediaPlayer, clip: String, host: ClassroomHost?) {
    val playback by player.playback.collectAsState()
    var rateMenu by remember { mutableStateOf(false) }
    var rate by remember { mutableStateOf(1f) }
    var volume by remember { mutableStateOf(1f) }
    // Position the user drags to; null while the slider follows playback.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // The overlay is compact unless the host reports full screen; without a host it is always
    // compact.
    val compact = host?.fullscreen != true
    // The overlay is redrawn when the clip or compactness changes, and only by players that draw
    // it themselves. The label drops the last extension, for example "placeholder.mp4" becomes
    // "placeholder".
    LaunchedEffect(clip, compact) {
        if (player.drawsOverlay) {
            player.renderOverlay(LessonVideoOverlay(clipLabel = clip.substringBeforeLast('.'), caption = "บทเรียน: $clip", compact = compact))
        }
    }
    Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        // The player is told when the open rate menu lies over the video.
        player.Video(Modifier, covered = rateMenu)
        when (playback.error) {
            LessonPlaybackError.SourceMissing -> Text("ไม่พบไฟล์บทเรียน $clip", color = MaterialTheme.colors.error)
            LessonPlaybackError.DecodeFailed -> Text("เล่นไฟล์บทเรียน $clip ไม่ได้", color = MaterialTheme.colors.error)
            null -> Unit
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any phase but Playing offers play, for example Ready, Paused or Ended.
        val playing = playback.phase == LessonPlaybackPhase.Playing
        OutlinedButton(onClick = { if (playing) player.pause() else player.play() }) {
            Text(if (playing) "หยุดชั่วคราว" else "เล่น")
        }
        // While dragging, the slider shows the dragged value and seeks only on release, so one
        // drag makes one seek. The range floor of 1 keeps the range non-empty at zero duration,
        // giving 0..1 before a clip loads.
        Slider(
            value = dragged ?: playback.positionMillis.toFloat(),
            onValueChange = { dragged = it },
            onValueChangeFinished = {
                dragged?.let { player.seek(it.toLong()) }
                dragged = null
            },
            valueRange = 0f..playback.durationMillis.coerceAtLeast(1).toFloat(),
            modifier = Modifier.weight(1f),
        )
        Text("${clock(playback.positionMillis)} / ${clock(playback.durationMillis)}")
        Box {
            TextButton(onClick = { rateMenu = true }) { Text("ความเร็ว ${rate}x") }
            DropdownMenu(expanded = rateMenu, onDismissRequest = { rateMenu = false }) {
                rates.forEach {
                    DropdownMenuItem(onClick = {
                        rate = it
                        player.changeRate(it)
                        rateMenu = false
                    }) { Text("${it}x") }
                }
            }
        }
        Text("เสียง")
        // The slider uses its default range of 0 to 1, and each change goes straight to the
        // player.
        Slider(
            value = volume,
            onValueChange = {
                volume = it
                player.setVolume(it)
            },
            modifier = Modifier.width(120.dp),
        )
        // The full-screen toggle exists only when a host is provided; its label follows the host's
        // current state.
        host?.let {
            OutlinedButton(onClick = { it.setFullscreen(!it.fullscreen) }) {
                Text(if (it.fullscreen) "ออกจากเต็มจอ" else "เต็มจอ")
            }
        }
    }
}

/**
 * Minutes are not capped and seconds are two digits. For example, 75_500 gives 75_500 / 60_000 = 1
 * minute and 75 % 60 = 15 seconds, so "1:15"; 3_725_000 gives "62:05".
 */
private fun clock(millis: Long): String = "%d:%02d".format(millis / 60_000, millis / 1_000 % 60)
