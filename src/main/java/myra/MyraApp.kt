/*
 * The app: it keeps one session, hands it to its caller, plays the brand opening and then shows
 * the session's current screen. Home holds the lesson view; every other screen shows its name and
 * a way back to Home.
 */
package myra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import myra.classroom.LessonView
import myra.opening.BrandOpening
import myra.state.Screen
import myra.state.Session
import myra.ui.LocalCloseApplication

/**
 * The session is remembered once and passed to onSession from an effect keyed on it. The caller
 * therefore gets the same instance a single time, not on every recomposition.
 */
@Composable
fun MyraApp(onSession: (Session) -> Unit) {
    val session = remember { Session() }
    LaunchedEffect(session) { onSession(session) }
    // The flag starts false, so the brand opening shows first. Only its onDone callback flips the
    // flag; until then the screen bar and content never appear.
    var opened by remember { mutableStateOf(false) }
    MaterialTheme(colors = lightColors(primary = Color(0xFF5B3E8C), background = Color(0xFFFCFAF7))) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colors.background)) {
            if (!opened) {
                BrandOpening { opened = true }
            } else {
                // The session's data is Compose state, so reading it here subscribes this branch.
                // Each Session.navigate call recomposes the bar and content with the new screen.
                val screen = session.data.screen
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title is the enum constant's name as written, for example "StudyPlan".
                    // The screen reader sees this text.
                    Text(screen.name, style = MaterialTheme.typography.h5, modifier = Modifier.weight(1f))
                    if (screen != Screen.Home) {
                        OutlinedButton(onClick = { session.navigate(Screen.Home) }) { Text("กลับหน้าหลัก") }
                    }
                    // The close button appears only when LocalCloseApplication supplies a lambda;
                    // a null value leaves it out.
                    LocalCloseApplication.current?.let { close -> Button(onClick = close) { Text("ปิด") } }
                }
                // Only Home has content below the bar; every other screen is just its title, the
                // back button and any close button.
                if (screen == Screen.Home) LessonView()
            }
        }
    }
}
