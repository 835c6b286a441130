/*
 * Starts the desktop app: it records any launch link, connects exit handling, lets only one
 * instance run, then opens one Compose window that runs MyraApp. The window's size and full-screen
 * start come from the OS name and the -Dmyra.window.* properties. Content stays out of the
 * composition until the window has been placed, which whenPlaced reports after the bounds are set.
 * The window gives the classroom a host that can switch full screen, keeping the earlier placement
 * in shared state so it can be restored. Closing the window ends calls before the application
 * stops, and a crash goes to the exit coordinator.
 */
package myra.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Color
import java.awt.Font
import java.awt.Toolkit
import java.awt.Window as AwtWindow

import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import myra.ai.AppShutdown
import myra.ai.DesktopExit
import myra.ai.ScreenReader
import myra.classroom.ClassroomHost
import myra.classroom.LocalClassroomHost
import myra.desktop.media.desktopLessonMediaFactory
import myra.media.LessonMediaFactory
import myra.media.LocalLessonMediaFactory
import myra.opening.LocalOpeningTestFrameMillis
import myra.opening.OPENING_MILLIS
import myra.resources.Res
import myra.resources.brand_symbol
import myra.state.devEnv
import myra.state.InstanceLock
import myra.ui.LocalCloseApplication

import org.jetbrains.compose.resources.painterResource

fun main(args: Array<String>) {
    // Capture the launch link before anything else.
    PendingDeepLink.uri = DeepLinkRouter.extractFromArgs(args)

    // The exit handling gets a check for whether a window is still showing, and a graceful step
    // that ends live calls with the given reason.
    DesktopExit.install { anyWindowVisible() }
    DesktopExit.coordinator.setGraceful { reason -> endCalls(reason) }

    // Set before launchWindow runs, so the property is already present when the window is built.
    System.setProperty("compose.interop.blending", "true")

    // One instance per machine: a second launch only tells the user where the running one is.
    if (!InstanceLock.acquire()) {
        // invokeAndWait keeps main blocked until the dialog is dismissed, and the UIManager fonts
        // must be set before the dialog is built.
        SwingUtilities.invokeAndWait {
            // The dialog's default face may have no Thai glyphs.
            thaiDialogFont()?.let {
                UIManager.put("OptionPane.messageFont", it)
                UIManager.put("OptionPane.buttonFont", it)
            }
            JOptionPane.showMessageDialog(
                null,
                "MYRA เปิดอยู่แล้วในเครื่องนี้ ดูที่แถบงานด้านล่าง",
                "MYRA",
                JOptionPane.INFORMATION_MESSAGE,
            )
        }
        // The second launch ends here and never reaches the exit coordinator or opens a window.
        exitProcess(0)
    }

    // A crash while the window runs is handed to the exit coordinator.
    try {
        // This blocks until the application ends. exitProcessOnExit = false is what returns
        // control here.
        launchWindow(desktopLessonMediaFactory())
    } catch (crash: Throwable) {
        DesktopExit.coordinator.crash("main", crash)
    }
    // Reached after a normal close, and also after a crash whenever crash returns.
    DesktopExit.coordinator.exit("exit", 0)
}

/**
 * Ends live calls through [AppShutdown], ignoring any failure.
 */
internal fun endCalls(reason: String) {
    // runBlocking holds the calling thread until AppShutdown.run finishes. When closeApp calls it,
    // that is the window's event thread. Failures are dropped so the exit steps that follow still
    // run.
    try {
        runBlocking { AppShutdown.run(reason) }
    } catch (e: Throwable) {
    }
}

/**
 * A font that can draw the Thai text of the already-running dialog, or null if none is installed.
 */
private fun thaiDialogFont(): Font? =
    listOf("Leelawadee UI", "Tahoma", "Thonburi", "Noto Sans Thai", "Sarabun")
        .map { Font(it, Font.PLAIN, 14) }
        .firstOrNull {
            // canDisplayUpTo returns -1 only when every character can be drawn, and list order
            // decides which of several usable fonts wins.
            it.canDisplayUpTo("เปิดอยู่แล้ว") == -1 &&
                // A missing family falls back to the logical "Dialog" face; skip it.
                it.family != Font.DIALOG
        }

/**
 * True when any displayable window is showing.
 */
internal fun anyWindowVisible(): Boolean =
    AwtWindow.getWindows().any { it.isDisplayable && it.isVisible }

/**
 * Without exitProcessOnExit = false, closing would end the process before main reaches the
 * coordinator's exit.
 */
private fun launchWindow(lessonMedia: LessonMediaFactory?) = application(exitProcessOnExit = false) {
    val onWindows = System.getProperty("os.name").startsWith("Windows")
    // An explicit -Dmyra.window.width/height launch flag means a windowed start.
    val windowedBySize =
        System.getProperty("myra.window.width") != null ||
            System.getProperty("myra.window.height") != null
    // Windows starts full screen unless a size was given.
    val fullscreenStart = onWindows && !windowedBySize
    // Windowed content size, overridable with -Dmyra.window.width / .height.
    val winW = Integer.getInteger("myra.window.width", 1280).coerceIn(320, 4000)
    // Integer.getInteger falls back to the default when the property is missing or not a number.
    // Out-of-range values are clamped: width=100 gives 320, and width=5000 gives 4000.
    val winH = Integer.getInteger("myra.window.height", 720).coerceIn(320, 3000)

    // Null unless the variable parses as a float within the opening's length.
    val openingTestFrameMillis =
        devEnv("MYRA_OPENING_TEST_FRAME_MS")
            ?.toFloatOrNull()
            ?.takeIf { it in 0f..OPENING_MILLIS.toFloat() }

    // The window starts floating at winW by winH. Its real screen bounds are set later, in the
    // DisposableEffect.
    val windowState = rememberWindowState(
        placement = WindowPlacement.Floating,
        position = WindowPosition.PlatformDefault,
        width = winW.dp,
        height = winH.dp,
    )
    // A deliberate close: drop the graceful hook, end calls, then quit the application.
    val closeApp = remember {
        {
            // Clearing the graceful hook first leaves ending calls to the direct endCalls below.
            // exitApplication then stops application, so launchWindow returns to main.
            DesktopExit.coordinator.setGraceful(null)
            endCalls("exit")
            DesktopExit.coordinator.hangUpAll("exit")
            exitApplication()
        }
    }

    Window(
        onCloseRequest = closeApp,
        state = windowState,
        title = "MYRA",
        icon = painterResource(Res.drawable.brand_symbol),
        undecorated = fullscreenStart,
    ) {
        // Placement to restore once a lesson leaves full screen; non-null while a lesson holds it.
        val placementBeforeLesson = remember { mutableStateOf<WindowPlacement?>(null) }
        // Trace for a floating window. Enabling stores Floating and switches to Fullscreen. A
        // second enable is ignored because a placement is already stored. Disabling restores
        // Floating and clears the stored value. In a full-screen start the placement never
        // changes, and Floating only marks that a lesson is on.
        val setClassroomFullscreen = remember(windowState) {
            { enabled: Boolean ->
                if (fullscreenStart) {
                    // Already full screen: only track the lesson state.
                    placementBeforeLesson.value = if (enabled) WindowPlacement.Floating else null
                } else if (enabled && placementBeforeLesson.value == null) {
                    placementBeforeLesson.value = windowState.placement
                    windowState.placement = WindowPlacement.Fullscreen
                } else if (!enabled) {
                    placementBeforeLesson.value?.let { windowState.placement = it }
                    placementBeforeLesson.value = null
                }
            }
        }
        // Active only while the window has focus and is not minimized.
        val windowActive = LocalWindowInfo.current.isWindowFocused && !windowState.isMinimized
        // Rebuilt on every recomposition, so it carries the current focus, lesson full-screen flag
        // and visibility.
        val classroomHost = ClassroomHost(
            windowActive,
            placementBeforeLesson.value != null,
            setClassroomFullscreen,
            !windowState.isMinimized,
        )

        // Content is composed only once the window has been placed.
        val contentReady = remember(window) { mutableStateOf(false) }
        DisposableEffect(window) {
            // The screen reader reads this window's semantics owners until dispose swaps in the
            // empty supplier.
            ScreenReader.setOwners { window.semanticsOwners }
            window.background = Color(0xFCFAF7)

            // Deferred to a later event turn. The displayable check skips a window that was closed
            // in the meantime.
            SwingUtilities.invokeLater {
                if (!window.isDisplayable) return@invokeLater
                if (fullscreenStart) {
                    // Covers the whole monitor, taskbar area included.
                    window.bounds = window.graphicsConfiguration.bounds
                } else {
                    // Centre on the monitor's usable area, sized to the content plus the frame.
                    val c = window.graphicsConfiguration
                    val insets = Toolkit.getDefaultToolkit().getScreenInsets(c)
                    val b = c.bounds
                    val usableW = b.width - insets.left - insets.right
                    val usableH = b.height - insets.top - insets.bottom
                    // Example: a 1920x1080 monitor at 0,0 with a 40 px bottom taskbar, frame
                    // insets of 8/31/8/8 and the default 1280x720. That gives wPx 1296 and hPx 759
                    // within a usable 1920x1040. The window lands at x 312, y 140.
                    val wPx = (winW + window.insets.left + window.insets.right).coerceAtMost(usableW)
                    val hPx = (winH + window.insets.top + window.insets.bottom).coerceAtMost(usableH)
                    window.setBounds(
                        b.x + insets.left + (usableW - wPx) / 2,
                        b.y + insets.top + (usableH - hPx) / 2,
                        wPx, hPx,
                    )
                }
                // Only now can contentReady turn true, so MyraApp never composes against unplaced
                // bounds.
                whenPlaced(window, fullscreenStart) { contentReady.value = true }
            }
            onDispose { ScreenReader.setOwners(EmptySemanticsOwners) }
        }

        if (contentReady.value) {
            CompositionLocalProvider(
                LocalOpeningTestFrameMillis provides openingTestFrameMillis,
                LocalLessonMediaFactory provides lessonMedia,
                LocalClassroomHost provides classroomHost,
                LocalCloseApplication provides if (onWindows) closeApp else null,
            ) {
                DesktopRoot.content()
            }
        }
    }
}

/**
 * Runs [ready] on the event thread once the window has been placed: on the next event
 * turn for a floating window, or once a full-screen window covers its screen (giving up
 * after about 1.5 s). Nothing runs if the window is no longer displayable.
 */
private fun whenPlaced(window: AwtWindow, full: Boolean, ready: () -> Unit) {
    // A floating window counts as placed after one more event turn.
    if (!full) {
        SwingUtilities.invokeLater { if (window.isDisplayable) ready() }
        return
    }
    val started = System.nanoTime()
    // Fires every 16 ms on the event thread until stopped.
    val poll = Timer(16, null)
    // Checks displayability again after a further event turn, since the window may close in
    // between.
    fun land() {
        if (window.isDisplayable) SwingUtilities.invokeLater {
            if (window.isDisplayable) ready()
        }
    }
    poll.addActionListener {
        val screen = window.graphicsConfiguration.bounds
        // Placed once the window is at least as large as its screen in both directions.
        val arrived = window.width >= screen.width && window.height >= screen.height
        // 1_500_000_000 ns is 1.5 s, after which content is shown anyway.
        val timedOut = System.nanoTime() - started > 1_500_000_000L
        // A window that is no longer displayable also stops the timer, and land then does nothing.
        if (!window.isDisplayable || arrived || timedOut) {
            poll.stop()
            land()
        }
    }
    poll.start()
}
