/*
 * What the window offers a classroom: whether it is active, whether a lesson holds full screen,
 * the switch for that, and whether the window is visible (not minimised).
 */
package myra.classroom

import androidx.compose.runtime.compositionLocalOf

class ClassroomHost(
    val windowActive: Boolean,
    val fullscreen: Boolean,
    val setFullscreen: (Boolean) -> Unit,
    val visible: Boolean,
)

val LocalClassroomHost = compositionLocalOf<ClassroomHost?> { null }
