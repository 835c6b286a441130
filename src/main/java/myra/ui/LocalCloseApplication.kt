package myra.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** Closes the application from inside the app; null where the window has its own close button. */
val LocalCloseApplication = staticCompositionLocalOf<(() -> Unit)?> { null }
