/*
 * Test helper run in a child JVM: it starts myra.desktop.main as a user does and drives it through
 * the window's semantics, printing what it sees. The steps come in -Dprobe.steps, split by '|':
 * "see:X" waits until a line of the screen reads X and prints the screen's text, "click:X" clicks the
 * control that reads X, "bounds" prints the window's and its content's bounds, "dialog" prints the
 * shown message dialog and dismisses it, "close" closes the window from its title bar.
 */
package myra.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Window
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import myra.ai.ScreenReader

object AppProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        Runtime.getRuntime().addShutdownHook(Thread {
            println("windows opened: ${Window.getWindows().count { it is ComposeWindow }}")
            println("text after close: [${ScreenReader.text()}]")
        })
        thread(isDaemon = true) { System.getProperty("probe.steps").split('|').forEach(::step) }
        myra.desktop.main(args)
    }

    private fun step(step: String) {
        val arg = step.substringAfter(':')
        when (step.substringBefore(':')) {
            "see" -> println("screen: [${waitFor { ScreenReader.text().takeIf { arg in it.lines() } }}]")
            "click" -> waitFor { clickable(arg) }.let { onEdt { it.config[SemanticsActions.OnClick].action!!() } }
            "bounds" -> Thread.sleep(500).also { onEdt {
                val window = Window.getWindows().single { it is ComposeWindow } as ComposeWindow
                println("window: ${window.title} ${window.bounds} content ${window.contentPane.size} screen ${window.graphicsConfiguration.bounds}")
            } }
            "dialog" -> waitFor { Window.getWindows().firstOrNull { it is JDialog && it.isShowing } as JDialog? }.let { dialog ->
                onEdt {
                    val pane = dialog.contentPane.getComponent(0) as JOptionPane
                    println("dialog: ${dialog.title} ${pane.message}")
                    dialog.isVisible = false
                }
            }
            "close" -> onEdt {
                val window = Window.getWindows().single { it is ComposeWindow }
                window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
            }
        }
    }

    private fun clickable(text: String): SemanticsNode? = ScreenReader.owners().firstNotNullOfOrNull { owner ->
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { text in node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } && SemanticsActions.OnClick in node.config }
                ?: node.children.firstNotNullOfOrNull(::find)
        find(owner.rootSemanticsNode)
    }

    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) {
            var found: T? = null
            onEdt { found = what() }
            found?.let { return it }
            Thread.sleep(100)
        }
        println("timed out")
        Runtime.getRuntime().halt(98)
        error("halted")
    }

    private fun onEdt(action: () -> Unit) = SwingUtilities.invokeAndWait(action)
}

/**
 * Runs [mainClass] in a child JVM on the tests' class path, with its own home and the shipped
 * resources dir, and gives its exit code and output, stderr included.
 */
internal fun runChild(
    mainClass: String,
    vararg args: String,
    props: Map<String, String> = emptyMap(),
    home: Path = Files.createTempDirectory("home"),
): Pair<Int, String> {
    val command = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=$home",
        "-Dcompose.application.resources.dir=${Path.of("app-resources").toAbsolutePath()}",
    ) + props.map { "-D${it.key}=${it.value}" } + mainClass + args
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = StringBuilder()
    val reader = thread { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }
    if (!process.waitFor(90, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    reader.join()
    return process.exitValue() to output.toString()
}
