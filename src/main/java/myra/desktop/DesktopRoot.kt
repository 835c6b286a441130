/*
 * Root composable for desktop that passes any link held in PendingDeepLink to DeepLinkRouter for
 * the current session.
 */
package myra.desktop

import androidx.compose.runtime.Composable
import myra.MyraApp
import myra.state.Session

internal object DesktopRoot {
    internal val content: @Composable () -> Unit = {
        MyraApp { session: Session ->
            // Apply a pending deep link once, then clear it.
            val pending = PendingDeepLink.uri
            if (pending != null) {
                // Cleared before routing, so a later run of this block finds null and does not
                // navigate again.
                PendingDeepLink.uri = null
                DeepLinkRouter.applyTo(session, pending)
            }
        }
    }
}
