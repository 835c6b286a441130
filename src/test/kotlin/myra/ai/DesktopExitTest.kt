/*
 * Runs ExitProbe in a child JVM and checks its output and exit code. An exit must run the graceful
 * step once, hang up, then end with the given code. A crash must let the program go on while a
 * window shows, and end with 1 once none does. The shutdown hook's "ended" marks the process end.
 */
package myra.ai

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import myra.desktop.runChild

/** Child JVM main: installs the exit handling as Main does and exits or crashes as args[0] says. */
object ExitProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        // The window counts as showing only in crash mode, so the first crash returns instead of
        // exiting.
        val windowShowing = AtomicBoolean(args[0] == "crash")
        DesktopExit.install { windowShowing.get() }
        DesktopExit.coordinator.setGraceful { println("graceful $it") }
        Runtime.getRuntime().addShutdownHook(Thread { println("ended") })
        // Exit never returns, so in exit mode nothing below it runs.
        if (args[0] == "exit") DesktopExit.coordinator.exit("bye", 3)
        DesktopExit.coordinator.crash("probe", IllegalStateException("while shown"))
        println("went on")
        // Once cleared, the worker's uncaught error reaches crash through the default handler.
        // This time crash exits with code 1 and reason "crash".
        windowShowing.set(false)
        thread(name = "worker") { error("with no window") }
    }
}

class DesktopExitTest {
    private fun assertInOrder(output: String, vararg steps: String) {
        // Every step must occur, and their first occurrences must appear in ascending order.
        val at = steps.map { output.indexOf(it) }
        assertTrue(at.none { it < 0 } && at == at.sorted(), output)
    }

    @Test
    fun exitRunsTheGracefulStepOnceThenHangsUpAndEndsWithItsCode() {
        val (code, output) = runChild("myra.ai.ExitProbe", "exit")
        assertInOrder(output, "graceful bye", "Hanging up all: bye", "ended")
        assertEquals(1, Regex("graceful").findAll(output).count())
        assertEquals(3, code)
    }

    @Test
    fun crashGoesOnWhileAWindowShowsAndElseEndsWithOne() {
        val (code, output) = runChild("myra.ai.ExitProbe", "crash")
        assertInOrder(output, "Crash in probe", "while shown", "went on", "Crash in worker", "with no window",
            "graceful crash", "Hanging up all: crash", "ended")
        assertContains(output, "at myra.ai.ExitProbe")
        assertEquals(1, code)
    }
}
