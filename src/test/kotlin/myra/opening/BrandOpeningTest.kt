/*
 * Renders the desktop root off-screen at 400 by 400 with the opening's test frame pinned to its
 * final millisecond. It then samples the centre pixel at scene times before and after the normal
 * hand-off to Home.
 */
package myra.opening

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import kotlin.test.Test
import kotlin.test.assertEquals
import myra.desktop.DesktopRoot
import org.jetbrains.skia.Bitmap

class BrandOpeningTest {
    @Test
    fun openingFrozenAtTheLastFrameShowsTheSymbolAndStaysThere() {
        val scene = ImageComposeScene(400, 400) {
            // With this value provided, the opening draws that fixed frame instead of following
            // the scene clock.
            CompositionLocalProvider(LocalOpeningTestFrameMillis provides OPENING_MILLIS.toFloat()) {
                DesktopRoot.content()
            }
        }
        // A playing opening starts invisible at 0 ms and gives way to Home after 2720 ms.
        for (millis in listOf(0L, 1000L, 2000L, 3000L, 6000L)) {
            // render expects nanoseconds, hence the multiplication.
            val centre = Bitmap.makeFromImage(scene.render(millis * 1_000_000)).getColor(200, 200)
            // The same opaque colour appears at every time, including 3000 and 6000 ms, which
            // shows the frozen opening never gives way to Home.
            assertEquals(0xFF5B3E8C.toInt(), centre, "at $millis ms")
        }
        scene.close()
    }
}
