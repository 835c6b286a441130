/*
 * Plays lessons on Windows by hosting a JavaFX MediaView inside a JFXPanel, embedding that panel
 * in Compose through SwingPanel, and publishing progress as a LessonPlayback state flow. Each
 * public command is queued through onFx onto the JavaFX thread. There, prepare builds a
 * MediaPlayer whose callbacks move the phase through Loading, Ready, Playing, Paused, Ended or
 * Error, and callbacks from any player that is no longer active are ignored. While Compose covers
 * the video, the panel shrinks to 1 dp and a bitmap in compositedFrame is shown instead. An
 * AnimationTimer snapshots the MediaView into that bitmap, and a JCodec decode of the bundled file
 * stands in for paused positions until a JavaFX snapshot arrives. The player must be constructed
 * on the Swing event thread, and close takes effect only once.
 */
package myra.desktop.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import javafx.animation.AnimationTimer
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.embed.swing.SwingFXUtils
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.image.WritableImage
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.media.AudioTrack
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.transform.Scale
import javafx.util.Duration
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import myra.classroom.live.ResumeSeek
import myra.media.LessonMediaPlayer
import myra.media.LessonPlayback
import myra.media.LessonPlaybackError
import myra.media.LessonPlaybackPhase
import myra.media.LessonSource
import myra.media.LessonVideoOverlay
import myra.media.localVideoFrame
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.scale.AWTUtil

/**
 * Native lesson renderer for Windows.
 *
 * JavaFX owns video decoding and composition. A Swing panel embeds the
 * JavaFX scene inside the Compose Desktop content. Lifecycle work is
 * serialized onto the JavaFX platform thread; only one native player
 * exists at a time.
 */
internal class WindowsLessonMediaPlayer(
    private val lessons: Path,
    preparedPanel: JFXPanel? = null,
) : LessonMediaPlayer {

    /**
     * Written only from JavaFX-thread code: queued commands, player callbacks and the close task.
     * Compose reads it through playback.
     */
    private val state = MutableStateFlow(LessonPlayback())
    override val playback: StateFlow<LessonPlayback> = state.asStateFlow()
    override val drawsOverlay: Boolean = true

    /**
     * Checked both when an action is queued and again when it runs, so work queued before close
     * never runs afterwards.
     */
    private val closed = AtomicBoolean()
    private val panel: JFXPanel
    private lateinit var mediaView: MediaView
    /**
     * The only player whose callbacks may change state. isCurrent compares against it by identity,
     * so late events from a disposed player after a reload are dropped.
     */
    private var active: MediaPlayer? = null
    /**
     * Position to apply once the player reports Ready. It is also the still position while Ready,
     * and captureFrame waits until the published position is within 84 ms of it.
     */
    private var pendingPosition: Long = 0
    /**
     * Armed with the target position on load and on seeks in Loading or Ready. When onPlaying
     * returns a position, the player seeks to it. report() supplies the position that gets
     * published.
     */
    private val resume = ResumeSeek()
    private var playOnReady = false
    /**
     * Position most recently requested while not playing. captureFrame rejects still-only
     * snapshots when the player is more than 10 000 ms away from it; for example, a target of 60
     * 000 with the player at 45 000 is skipped.
     */
    private var stillTarget: Long = 0
    /**
     * Rate and volume are kept here so that each new player inherits them: volume is set at
     * creation and rate in onReady.
     */
    private var rate = 1.0
    private var volume = 1.0
    private lateinit var display: StackPane
    /**
     * The last overlay rendered, plus the nodes added for it, so the next render can remove
     * exactly those nodes.
     */
    private var overlay: LessonVideoOverlay? = null
    private var overlayNodes: List<HBox> = emptyList()
    /**
     * Bitmap shown in place of the panel while covered. fromJavaFx tells a MediaView snapshot
     * apart from a JCodec decode.
     */
    private val compositedFrame = MutableStateFlow<CompositedFrame?>(null)
    /**
     * A single-thread IO dispatcher runs still decodes one at a time. close cancels the whole
     * scope.
     */
    private val stillScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1),
    )
    /**
     * Last still request, used to skip duplicate decodes for the same source and position.
     */
    private var stillRequest: StillRequest? = null
    private var stillJob: Job? = null
    /**
     * True while Compose hides the panel behind compositedFrame. Frame capture and still decoding
     * both stop when it is false.
     */
    internal var covered = false
        private set
    /**
     * System.nanoTime deadline before which the timer keeps snapshotting even when playback is not
     * Playing.
     */
    internal var refreshFrameUntil = 0L
        private set

    /**
     * Snapshots the media view at most every 83 ms while the video is
     * covered and either playing or inside the refresh window.
     */
    private val frameCapture by lazy {
        object : AnimationTimer() {
            private var lastFrame = 0L
            override fun handle(now: Long) {
                val player = active
                // Because && binds tighter than ||, the timer stops when the video is uncovered,
                // there is no player, or the player is closed, or when it is not Playing and the
                // deadline has passed. A paused video inside the window keeps being captured.
                if (
                    !covered || player == null || closed.get() ||
                    state.value.phase != LessonPlaybackPhase.Playing &&
                    now > refreshFrameUntil
                ) {
                    stop()
                    return
                }
                // now is in nanoseconds, so 83_000_000 is 83 ms between snapshots.
                if (now - lastFrame < 83_000_000L) return
                lastFrame = now
                captureFrame(player)
            }
        }
    }

    init {
        // The JFXPanel is created here, so construction is restricted to the Swing event thread.
        check(SwingUtilities.isEventDispatchThread()) {
            "Create the lesson player on the Swing event thread."
        }
        panel = (preparedPanel ?: JFXPanel()).apply { isFocusable = false }
        // mediaView and display are lateinit and exist only after this queued action runs.
        // Platform.runLater runs actions in the order they were posted, so commands queued later
        // through onFx already see them.
        onFx {
            mediaView = MediaView().apply { isPreserveRatio = true }
            display = StackPane(mediaView).apply pane@{
                background = Background(
                    BackgroundFill(Color.web("#25212a"), CornerRadii.EMPTY, Insets.EMPTY),
                )
                // The clip follows the pane's size, so the arc sizes set in Video round the
                // video's corners.
                clip = Rectangle().apply {
                    widthProperty().bind(this@pane.widthProperty())
                    heightProperty().bind(this@pane.heightProperty())
                }
            }
            // Together with isPreserveRatio, binding the fit size to the pane letterboxes the
            // video inside it.
            mediaView.fitWidthProperty().bind(display.widthProperty())
            mediaView.fitHeightProperty().bind(display.heightProperty())
            panel.scene = Scene(display, Color.web("#25212a"))
        }
    }

    @Composable
    override fun Video(modifier: Modifier) {
        val frame = localVideoFrame.current
        LaunchedEffect(frame) {
            onFx {
                (display.clip as Rectangle).apply {
                    arcWidth = frame.radius.value * 2.0
                    arcHeight = frame.radius.value * 2.0
                }
                // The backdrop colour becomes the scene fill with alpha forced to 1.0.
                panel.scene.fill = frame.backdrop.let {
                    Color.color(it.red.toDouble(), it.green.toDouble(), it.blue.toDouble(), 1.0)
                }
            }
        }
        // The factory returns the same panel on every composition, so the JavaFX scene is never
        // rebuilt.
        SwingPanel(
            factory = { panel },
            modifier = modifier,
        )
    }

    @Composable
    override fun Video(modifier: Modifier, covered: Boolean) {
        // covered is changed on the JavaFX thread, where the timer and the still logic read it.
        // Covering starts capture; uncovering stops it and clears the bitmap.
        LaunchedEffect(covered) {
            onFx {
                this@WindowsLessonMediaPlayer.covered = covered
                if (covered) refreshFrame() else releaseFrame()
            }
        }
        Box(modifier) {
            // The panel stays composed at 1 dp instead of being removed, and uncovering restores
            // it to full size.
            Video(if (covered) Modifier.size(1.dp) else Modifier.fillMaxSize())
            if (covered) {
                val frame by compositedFrame.collectAsState()
                frame?.let { image ->
                    Image(
                        bitmap = image.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().background(ComposeColor(0xFF25212A)),
                        contentScale = ContentScale.Fit,
                    )
                    if (traceFrames) {
                        // Keyed by source and route, so a line is printed when either one changes
                        // rather than for every snapshot.
                        LaunchedEffect(image.request.source, image.fromJavaFx) {
                            val route = if (image.fromJavaFx) "JavaFX" else "JCodec-still"
                            val file = image.request.source.bundledFile
                                ?: image.request.source.videoId
                            System.err.println(
                                "MYRA_FRAME $route $file ${image.request.positionMillis}ms",
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every load starts paused; play afterwards sets autoplay through playOnReady or the player.
     */
    override fun load(source: LessonSource, positionMillis: Long) = onFx {
        prepare(source, positionMillis, autoplay = false)
    }

    private fun prepare(source: LessonSource, positionMillis: Long, autoplay: Boolean) {
        // Disposes the previous player and clears any shown frame before the new source replaces
        // the state.
        release()
        pendingPosition = positionMillis.coerceAtLeast(0)
        stillTarget = pendingPosition
        resume.arm(pendingPosition)
        // stillOnly is true for a paused load and stays true until the phase becomes Playing.
        state.value = LessonPlayback(
            source = source,
            phase = LessonPlaybackPhase.Loading,
            positionMillis = pendingPosition,
            durationMillis = source.durationMs,
            stillOnly = !autoplay,
        )
        playOnReady = autoplay

        val locator = source.bundledFile?.let { bundled ->
            val file = lessons.resolve(bundled)
            if (
                !Files.isRegularFile(file) ||
                !Files.isReadable(file)
            ) {
                // Because let is inline, this return leaves prepare itself, so no player is
                // created for a missing file.
                fail(LessonPlaybackError.SourceMissing)
                return
            }
            // A bundled file is loaded through its file URI; otherwise source.url is used.
            file.toUri().toASCIIString()
        } ?: source.url

        try {
            // Both constructors may throw for a bad locator or media, and the catch below reports
            // that as DecodeFailed.
            val media = Media(locator)
            val player = MediaPlayer(media)
            player.volume = volume
            active = player
            mediaView.mediaPlayer = player
            player.setOnReady {
                if (!isCurrent(player)) return@setOnReady
                // The stored rate is applied here, once the player is ready.
                player.rate = rate
                state.update { current ->
                    current.copy(
                        phase = LessonPlaybackPhase.Ready,
                        durationMillis = player.totalDuration.millis()
                            .takeIf { it > 0 } ?: source.durationMs,
                        hasAudio = media.tracks.any { it is AudioTrack },
                    )
                }
                // The seek happens before playback so an autoplayed reload starts at the requested
                // position.
                if (pendingPosition > 0) seekActive(player, pendingPosition)
                refreshFrame()
                if (playOnReady) player.play()
            }
            player.setOnPlaying {
                // publishPhase checks isCurrent itself. The check below guards only the resume
                // correction.
                publishPhase(player, LessonPlaybackPhase.Playing)
                if (!isCurrent(player)) return@setOnPlaying
                resume.onPlaying(player.currentTime.millis(), nowMillis())
                    ?.let { player.seek(Duration.millis(it.toDouble())) }
            }
            player.setOnPaused {
                // JavaFX can report Paused after end of media, and Ended must not be overwritten.
                if (state.value.phase != LessonPlaybackPhase.Ended) {
                    publishPhase(player, LessonPlaybackPhase.Paused)
                }
            }
            player.setOnEndOfMedia {
                if (isCurrent(player)) {
                    // Ended pins the position to the duration so the published progress shows as
                    // complete.
                    state.update {
                        it.copy(
                            phase = LessonPlaybackPhase.Ended,
                            positionMillis = it.durationMillis,
                        )
                    }
                }
            }
            // While not Ended, every time change is passed through resume.report before
            // publishing. When not Playing, a refresh runs so the covering still follows seeks.
            player.currentTimeProperty().addListener { _, _, time ->
                if (
                    isCurrent(player) &&
                    state.value.phase != LessonPlaybackPhase.Ended
                ) {
                    val reported = resume.report(time.millis(), nowMillis())
                    state.update { it.copy(positionMillis = reported) }
                    if (state.value.phase != LessonPlaybackPhase.Playing) refreshFrame()
                }
            }
            // One handler serves both player and media errors, and the check below handles errors
            // already set before the handlers were attached.
            val onError = Runnable {
                if (isCurrent(player)) {
                    fail(LessonPlaybackError.DecodeFailed, player.error ?: media.error)
                }
            }
            player.onError = onError
            media.onError = onError
            if (player.error != null || media.error != null) onError.run()
        } catch (failure: RuntimeException) {
            fail(LessonPlaybackError.DecodeFailed, failure)
        }
    }

    /**
     * Loading only records the wish to play, Ended reloads from 0 with autoplay, and every other
     * phase resumes the active player.
     */
    override fun play() = onFx {
        when (state.value.phase) {
            LessonPlaybackPhase.Loading -> {
                playOnReady = true
            }
            LessonPlaybackPhase.Ended -> state.value.source?.let { prepare(it, 0, true) }
            else -> active?.play()
        }
    }

    override fun pause() = onFx {
        // During Loading, pausing cancels a pending autoplay, because there is no ready player to
        // pause yet.
        if (state.value.phase == LessonPlaybackPhase.Loading) playOnReady = false
        else active?.pause()
    }

    override fun seek(positionMillis: Long) = onFx {
        val current = state.value
        when (current.phase) {
            // During Loading, the position is stored and applied by onReady, and the published
            // position moves at once.
            LessonPlaybackPhase.Loading -> {
                pendingPosition = positionMillis.coerceAtLeast(0)
                stillTarget = pendingPosition
                resume.arm(pendingPosition)
                state.update { it.copy(positionMillis = pendingPosition) }
            }
            // After Ended, a seek reloads the source paused at the new position.
            LessonPlaybackPhase.Ended -> current.source?.let {
                prepare(it, positionMillis, autoplay = false)
            }
            else -> active?.let { player ->
                // Ready keeps the requested position armed; any other
                // phase drops the pending resume position.
                if (current.phase == LessonPlaybackPhase.Ready) {
                    resume.arm(positionMillis.coerceAtLeast(0))
                } else {
                    resume.clear()
                }
                // A seek outside Playing marks the result still-only and records the target that
                // captureFrame checks against.
                if (current.phase != LessonPlaybackPhase.Playing) {
                    // Snapshot the current frame before moving away from it.
                    if (!current.stillOnly && !covered) {
                        captureFrame(player)
                    }
                    stillTarget = positionMillis.coerceAtLeast(0)
                    state.update { it.copy(stillOnly = true) }
                }
                seekActive(player, positionMillis)
            }
        }
    }

    override fun changeRate(rate: Float) = onFx {
        // Rates outside 0.75 to 2.0 are ignored, not clamped: 1.5 is applied, 2.5 leaves the rate
        // unchanged.
        if (rate in 0.75F..2.0F) {
            this.rate = rate.toDouble()
            active?.rate = this.rate
        }
    }

    override fun setVolume(volume: Float) = onFx {
        // Out-of-range values are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.volume = volume.coerceIn(0F, 1F).toDouble()
        active?.volume = this.volume
    }

    override fun renderOverlay(overlay: LessonVideoOverlay?) = onFx {
        // Relies on LessonVideoOverlay equality, so an equal overlay causes no node churn.
        if (this.overlay == overlay) return@onFx
        this.overlay = overlay
        display.children.removeAll(overlayNodes)
        overlayNodes = overlay?.let { current ->
            buildList {
                add(
                    HBox(8.0, overlayPill(current.clipLabel), overlayPill("วิดีโอสาธิต"))
                        .apply {
                            alignment = Pos.CENTER_LEFT
                            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which keeps the
                            // HBox at its preferred size instead of stretching it across the
                            // StackPane.
                            maxWidth = Double.NEGATIVE_INFINITY
                            maxHeight = Double.NEGATIVE_INFINITY
                            isMouseTransparent = true
                            StackPane.setAlignment(this, Pos.TOP_LEFT)
                            StackPane.setMargin(
                                this,
                                Insets(
                                    if (current.compact) 6.0 else 10.0,
                                    0.0,
                                    0.0,
                                    if (current.compact) 6.0 else 12.0,
                                ),
                            )
                        },
                )
                current.caption?.let { caption ->
                    val text = overlayText(caption, if (current.compact) 13.0 else 16.0)
                    // Measured before wrapping is bound, so this is the caption's width on a
                    // single line.
                    val idealWidth = text.layoutBounds.width
                    // The wrap width is 0.86 × width − 65, clamped between 80 and the single-line
                    // width. At a width of 800 with an ideal of 400 it wraps at 400; at a width of
                    // 150 the result is 64, which becomes 80.
                    text.wrappingWidthProperty().bind(
                        display.widthProperty().multiply(0.86).subtract(65.0).map {
                            it.toDouble().coerceIn(80.0, idealWidth.coerceAtLeast(80.0))
                        },
                    )
                    add(
                        HBox(10.0, overlayPill("CC"), text).apply {
                            alignment = Pos.CENTER_LEFT
                            maxWidth = Double.NEGATIVE_INFINITY
                            maxHeight = Double.NEGATIVE_INFINITY
                            padding = Insets(5.0, 11.0, 5.0, 11.0)
                            background = Background(
                                BackgroundFill(
                                    Color.web("#25202bea"), CornerRadii(7.0), Insets.EMPTY,
                                ),
                            )
                            isMouseTransparent = true
                            StackPane.setAlignment(this, Pos.BOTTOM_CENTER)
                            StackPane.setMargin(this, Insets(0.0, 0.0, 12.0, 0.0))
                        },
                    )
                }
            }
        } ?: emptyList()
        // The overlay nodes are added after mediaView, so they draw above the video.
        display.children.addAll(overlayNodes)
    }

    override fun close() {
        // Only the first call proceeds, and the still decodes are cancelled at once on the calling
        // thread.
        if (closed.compareAndSet(false, true)) {
            stillScope.cancel()
            // Native cleanup runs on the JavaFX thread without blocking the caller.
            Platform.runLater {
                release()
                panel.scene = null
                state.update {
                    it.copy(phase = LessonPlaybackPhase.Closed, error = null)
                }
            }
        }
    }

    private fun onFx(action: () -> Unit) {
        // The second check drops actions queued before close that run after it.
        if (!closed.get()) Platform.runLater { if (!closed.get()) action() }
    }

    private fun isCurrent(player: MediaPlayer): Boolean =
        !closed.get() && active === player

    private fun publishPhase(player: MediaPlayer, phase: LessonPlaybackPhase) {
        if (!isCurrent(player)) return
        // Once playback runs, a decoded JCodec still is no longer shown.
        if (phase == LessonPlaybackPhase.Playing) {
            // Only a JCodec still is dropped here; a JavaFX snapshot stays until the next one
            // replaces it.
            compositedFrame.value?.takeIf { !it.fromJavaFx }?.let {
                compositedFrame.value = null
            }
        }
        state.update {
            it.copy(
                phase = phase,
                stillOnly = it.stillOnly &&
                    phase != LessonPlaybackPhase.Playing,
            )
        }
        refreshFrame()
    }

    private fun seekActive(player: MediaPlayer, positionMillis: Long) {
        // A non-positive published duration falls back to the source duration, or to 0 when that
        // is absent.
        val duration = state.value.durationMillis.let {
            if (it > 0) it else state.value.source?.durationMs ?: 0L
        }
        // The target is clamped to the duration: with a duration of 120 000 ms, a request for 130
        // 000 seeks to 120 000.
        val target = positionMillis.coerceIn(0, duration)
        // While Ready, pendingPosition follows the clamped target, so captureFrame waits for this
        // position.
        if (state.value.phase == LessonPlaybackPhase.Ready) pendingPosition = target
        if (covered) {
            // Still-only seeks on non-bundled sources keep the shown frame;
            // every other covered seek drops it and any pending still decode.
            if (!state.value.stillOnly || state.value.source?.bundledFile != null) {
                compositedFrame.value = null
                stillRequest = null
                stillJob?.cancel()
                player.seek(Duration.millis(target.toDouble()))
                refreshFrame()
                return
            }
        }
        player.seek(Duration.millis(target.toDouble()))
        refreshFrame()
    }

    private fun release() {
        // The frame is released first, then the player is detached from the view and disposed, and
        // active is cleared before the dispose call.
        releaseFrame()
        val old = active
        active = null
        // Guards the case where release runs before the scene-building action has created
        // mediaView.
        if (::mediaView.isInitialized) {
            mediaView.mediaPlayer = null
        }
        old?.dispose()
    }

    private fun refreshFrame() {
        if (!covered) return
        val hasNativeFrame = compositedFrame.value?.fromJavaFx == true
        // The window is 0.8 s when a JavaFX frame is already shown and 4 s otherwise, giving the
        // first snapshot more time to arrive.
        refreshFrameUntil = System.nanoTime() +
            if (hasNativeFrame) 800_000_000L else 4_000_000_000L
        frameCapture.start()
        // A JCodec still is requested only while no JavaFX snapshot is shown.
        if (!hasNativeFrame) requestPausedStill()
    }

    /**
     * Decodes the frame at the paused position from the bundled file with
     * JCodec on a background thread and shows it unless a JavaFX frame
     * is already available.
     */
    private fun requestPausedStill() {
        val playback = state.value
        val source = playback.source ?: return
        val file = source.bundledFile ?: return
        // Paused and Ended use the published position, while Ready uses the pending seek target.
        // Other phases decode nothing.
        val position = when (playback.phase) {
            LessonPlaybackPhase.Ended,
            LessonPlaybackPhase.Paused -> playback.positionMillis
            LessonPlaybackPhase.Ready -> pendingPosition
            else -> return
        }
        val request = StillRequest(source, position)
        // StillRequest is a data class, so an equal source and position does not start a second
        // decode.
        if (stillRequest == request) return
        stillRequest = request
        stillJob?.cancel()
        stillJob = stillScope.launch {
            val image = runCatching {
                NIOUtils.readableChannel(lessons.resolve(file).toFile()).use { channel ->
                    val grab = FrameGrab.createFrameGrab(channel)
                    // Math.nextDown keeps the seek strictly before the end of the track.
                    val end = Math.nextDown(grab.videoTrack.meta.totalDuration)
                    // Milliseconds become seconds, so 90 500 ms seeks to 90.5 s.
                    grab.seekToSecondPrecise((position / 1_000.0).coerceIn(0.0, end))
                    AWTUtil.toBufferedImage(grab.nativeFrame).toComposeImageBitmap()
                }
            }
            image.onSuccess { decoded ->
                onFx {
                    // Re-checked on the JavaFX thread, since covered, the request, the source or
                    // the phase may have changed during the decode.
                    if (covered && stillRequest === request &&
                        state.value.source == source &&
                        state.value.phase != LessonPlaybackPhase.Playing &&
                        compositedFrame.value?.fromJavaFx != true
                    ) {
                        compositedFrame.value = CompositedFrame(
                            image = decoded,
                            request = request,
                            fromJavaFx = false,
                        )
                    }
                }
            }.onFailure { logger.log(Level.FINE, "Unable to decode paused lesson preview", it) }
        }
    }

    /**
     * Called by the timer, and by seek before moving away from the current frame.
     */
    internal fun captureFrame(player: MediaPlayer) {
        val playback = state.value
        val source = playback.source ?: return
        // While Ready, only capture once the position matches the pending seek.
        if (
            playback.phase == LessonPlaybackPhase.Ready &&
            abs(playback.positionMillis - pendingPosition) > 84
        ) return
        // A still-only capture needs a bundled source and a player within 10 000 ms of
        // stillTarget.
        if (
            playback.stillOnly &&
            (
                source.bundledFile == null ||
                abs(player.currentTime.millis() - stillTarget) > 10_000
            )
        ) return
        // Media width and height are 0 until the media reports its size, and such snapshots are
        // skipped.
        val width = player.media.width
        val height = player.media.height
        val bounds = mediaView.boundsInLocal
        if (width <= 0 || height <= 0 || bounds.width <= 0.0 || bounds.height <= 0.0) return
        val parameters = SnapshotParameters().apply {
            fill = Color.TRANSPARENT
            // Scales the view's bounds to the video's native size: a 1920×1080 video shown at
            // 960×540 is scaled by 2 on each axis.
            transform = Scale(width / bounds.width, height / bounds.height)
        }
        val snapshot = mediaView.snapshot(parameters, WritableImage(width, height))
        // Skip snapshots whose centre pixel is still transparent.
        if (snapshot.pixelReader.getArgb(width / 2, height / 2).ushr(24) == 0) return
        if (compositedFrame.value?.fromJavaFx != true) {
            // The first JavaFX frame shortens the refresh window and
            // cancels any pending JCodec decode.
            refreshFrameUntil = minOf(refreshFrameUntil, System.nanoTime() + 800_000_000L)
            // Once a JavaFX frame exists, a JCodec decode still in flight is cancelled.
            stillJob?.cancel()
        }
        compositedFrame.value = CompositedFrame(
            image = SwingFXUtils.fromFXImage(snapshot, null).toComposeImageBitmap(),
            request = StillRequest(source, playback.positionMillis),
            fromJavaFx = true,
        )
    }

    private fun releaseFrame() {
        // Stops capture, cancels decoding and clears the request, so the bitmap cannot be set
        // again right after it is cleared.
        frameCapture.stop()
        stillJob?.cancel()
        stillRequest = null
        compositedFrame.value = null
    }

    private fun fail(error: LessonPlaybackError, cause: Throwable? = null) {
        // The player is released before Error is published, so no active player remains in the
        // error state.
        release()
        state.update { it.copy(phase = LessonPlaybackPhase.Error, error = error) }
        cause?.let { logger.log(Level.FINE, "Lesson media failed", it) }
    }

    /**
     * System.nanoTime is monotonic, so wall-clock changes do not affect the timing passed to
     * resume.
     */
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000

    /**
     * Non-finite durations, such as unknown or indefinite ones, and negative values all become 0.
     */
    private fun Duration.millis(): Long = toMillis()
        .takeIf { it.isFinite() }
        ?.toLong()
        ?.coerceAtLeast(0)
        ?: 0

    private fun overlayText(value: String, size: Double): Text = Text(value).apply {
        fill = Color.WHITE
        font = Font.font("Noto Sans Thai", size)
    }

    /**
     * Each pill wraps an 11-point label in a padded rounded background.
     */
    private fun overlayPill(value: String): StackPane = StackPane(overlayText(value, 11.0)).apply {
        padding = Insets(4.0, 7.0, 4.0, 7.0)
        background = Background(
            BackgroundFill(Color.web("#2e2634d9"), CornerRadii(5.0), Insets.EMPTY),
        )
    }

    /**
     * Data-class equality lets requestPausedStill compare a new request against the last one.
     */
    private data class StillRequest(
        val source: LessonSource,
        val positionMillis: Long,
    )

    /**
     * Pairs the shown bitmap with the request it answers and the route it came through.
     */
    private data class CompositedFrame(
        val image: ImageBitmap,
        val request: StillRequest,
        val fromJavaFx: Boolean,
    )
}
