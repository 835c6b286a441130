/*
 * The app's screens and the session that holds which one is showing. There is no sign-in service
 * in this program, so a session starts on Home.
 */
package myra.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

enum class Screen {
    Home, Goals, Profile, Map, StudyPlan, Availability, Schedule, Notifications, Package, Settings,
    Privacy, Help, Issue,
    // Shown before sign-in.
    Invite, SignIn, Forgot, Reset,
}

data class SessionData(val screen: Screen = Screen.Home)

class Session {
    /** Observable: composables that read it follow navigation. */
    var data by mutableStateOf(SessionData())
        private set

    fun navigate(screen: Screen) {
        data = data.copy(screen = screen)
    }
}
