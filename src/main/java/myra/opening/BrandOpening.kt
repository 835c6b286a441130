/*
 * The brand opening: the brand symbol fades and grows in over 2720 ms. With a test frame set it is
 * drawn frozen at that moment and never ends.
 */
package myra.opening

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import myra.resources.Res
import myra.resources.brand_symbol
import org.jetbrains.compose.resources.painterResource

const val OPENING_MILLIS = 2720

/** The opening frame to freeze at, for screenshots; null plays it. */
val LocalOpeningTestFrameMillis = staticCompositionLocalOf<Float?> { null }

@Composable
fun BrandOpening(onDone: () -> Unit) {
    val frozenAt = LocalOpeningTestFrameMillis.current
    val millis = remember { Animatable(frozenAt ?: 0f) }
    LaunchedEffect(frozenAt) {
        if (frozenAt != null) return@LaunchedEffect
        millis.animateTo(OPENING_MILLIS.toFloat(), tween(OPENING_MILLIS, easing = LinearEasing))
        onDone()
    }
    val progress = millis.value / OPENING_MILLIS
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painterResource(Res.drawable.brand_symbol),
            contentDescription = "MYRA",
            modifier = Modifier.size(160.dp).graphicsLayer {
                alpha = (progress * 2).coerceAtMost(1f)
                scaleX = 0.6f + 0.4f * progress
                scaleY = scaleX
            },
        )
    }
}
