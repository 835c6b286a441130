/*
 * Exit handling: a normal exit runs the graceful step once, hangs up what is live and ends the
 * process with its code; a crash is logged and ends the process only when no window is showing.
 * Uncaught exceptions of every thread go to crash.
 */
package myra.ai

import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess

object DesktopExit {
    private val logger: Logger = Logger.getLogger("myra.ai")
    @Volatile
    private var isWindowVisible: () -> Boolean = { false }
    val coordinator = Coordinator()

    fun install(isWindowVisible: () -> Boolean) {
        this.isWindowVisible = isWindowVisible
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> coordinator.crash(thread.name, error) }
    }

    class Coordinator {
        private val graceful = AtomicReference<((String) -> Unit)?>(null)

        /** The step that ends live calls with a reason, or null for none. */
        fun setGraceful(step: ((String) -> Unit)?) {
            graceful.set(step)
        }

        fun exit(reason: String, code: Int): Nothing {
            graceful.getAndSet(null)?.invoke(reason)
            hangUpAll(reason)
            exitProcess(code)
        }

        /** Returns when a window is still showing, so the app goes on; otherwise exits with 1. */
        fun crash(where: String, error: Throwable) {
            logger.log(Level.SEVERE, "Crash in $where", error)
            if (isWindowVisible()) return
            exit("crash", 1)
        }

        fun hangUpAll(reason: String) {
            logger.info("Hanging up all: $reason")
            AppShutdown.hangUpAll(reason)
        }
    }
}
