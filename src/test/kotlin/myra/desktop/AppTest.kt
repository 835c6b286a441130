/*
 * Checks the program as started by a user, reading what AppProbe prints from a child JVM. Most
 * tests share one run that follows a launch link, goes back to Home, opens a lesson in full screen
 * and out again, then closes. A second run shows what happens when another instance holds the
 * lock.
 */
package myra.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import myra.state.InstanceLock

/** The program as a user starts it, in a child JVM driven by AppProbe. */
class AppTest {
    private companion object {
        /** One start with a launch link: back to Home, a lesson in full screen and out, then closed. */
        val run by lazy {
            runChild(
                "myra.desktop.AppProbe", "myra://open/Study-Plan/",
                props = mapOf(
                    "probe.steps" to "see:StudyPlan|bounds|click:กลับหน้าหลัก|click:placeholder.mp4|" +
                        "click:เต็มจอ|see:ออกจากเต็มจอ|bounds|click:ออกจากเต็มจอ|see:เต็มจอ|bounds|close",
                ),
            )
        }
        val output get() = run.second
        val windowLines get() = output.lines().filter { it.startsWith("window: ") }
    }

    @Test
    fun windowOpensCentredAtItsContentSize() {
        val first = windowLines.first()
        // The expected position is the window centred on the 1920×1080 screen seen in full screen:
        // x = (1920 − 1280) / 2 = 320 and y = (1080 − 720) / 2 = 180.
        assertContains(first, "window: MYRA java.awt.Rectangle[x=320,y=180,width=1280,height=720]")
        assertContains(first, "content java.awt.Dimension[width=1280,height=720]")
    }

    @Test
    fun launchLinkOpensItsScreen() {
        assertEquals("screen: [StudyPlan", output.lines().first { it.startsWith("screen: ") })
    }

    @Test
    fun fullScreenTogglesAndRestores() {
        val (before, full, restored) = windowLines
        assertContains(full, "java.awt.Rectangle[x=0,y=0,width=1920,height=1080] content")
        assertEquals(before.substringBefore(" content"), restored.substringBefore(" content"))
    }

    @Test
    fun screenReaderReadsTheWindowUntilItCloses() {
        assertContains(output, "screen: [StudyPlan\nกลับหน้าหลัก]")
        // After the window closes, the shutdown hook must read no text at all.
        assertContains(output, "text after close: []")
    }

    @Test
    fun closingTheWindowEndsWithZero() {
        assertContains(output, "windows opened: 1")
        assertEquals(0, run.first, output)
    }

    @Test
    fun secondStartShowsTheDialogAndExits() {
        // The test process takes the lock itself under a fresh home by swapping user.home briefly.
        // The child started with that same home then finds the lock held, shows the dialog, opens
        // no window and exits 0.
        val home = Files.createTempDirectory("home")
        val ownHome = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        try {
            assertEquals(true, InstanceLock.acquire())
        } finally {
            System.setProperty("user.home", ownHome)
        }
        val (code, output) = runChild("myra.desktop.AppProbe", props = mapOf("probe.steps" to "dialog"), home = home)
        assertContains(output, "dialog: MYRA MYRA เปิดอยู่แล้วในเครื่องนี้")
        assertContains(output, "windows opened: 0")
        assertFalse("screen: " in output)
        assertEquals(0, code, output)
    }
}
