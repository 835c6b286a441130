/*
 * Starts lesson playback on the desktop: it finds the bundled lessons folder, starts the JavaFX
 * toolkit once on the Swing thread, then returns a factory that builds players. Only the first
 * player gets the startup panel. Setup and player failures are logged and give null.
 */
package myra.desktop.media

import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger

import javafx.application.Platform
import javafx.embed.swing.JFXPanel

import javax.swing.SwingUtilities

import myra.media.LessonMediaFactory

internal val logger: Logger = Logger.getLogger("myra.media")
internal val traceFrames: Boolean = java.lang.Boolean.getBoolean("myra.media.traceFrames")

/**
 * Gives null when the resources property is unset, which makes the factory null too.
 */
fun bundledLessonDirectory(): Path? =
    System.getProperty("compose.application.resources.dir")?.let { Path.of(it) }?.resolve("lessons")

fun desktopLessonMediaFactory(): LessonMediaFactory? {
    val lessons = bundledLessonDirectory() ?: return null
    var startupPanel: JFXPanel? = null
    try {
        // Creating a JFXPanel starts the JavaFX toolkit; the first player takes over this panel.
        SwingUtilities.invokeAndWait {
            startupPanel = JFXPanel()
            // Keeps JavaFX running after its last window closes, so later players can still start.
            Platform.setImplicitExit(false)
        }
    } catch (error: InvocationTargetException) {
        logger.log(Level.WARNING, "Unable to initialize Windows lesson playback", error.targetException)
        return null
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        return null
    }
    return LessonMediaFactory {
        try {
            // Takes the panel and clears it, so later calls pass null.
            val prepared = startupPanel.also { startupPanel = null }
            WindowsLessonMediaPlayer(lessons, prepared)
        } catch (error: RuntimeException) {
            logger.log(Level.WARNING, "Unable to start lesson media", error)
            null
        } catch (error: LinkageError) {
            logger.log(Level.WARNING, "Unable to load Windows lesson media", error)
            null
        }
    }
}
