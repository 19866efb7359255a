package cloud.raldaza.app.ui.components

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** True when system animations are disabled (Settings → animator scale 0). */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Read once when first composed and not re-read while this stays in composition. A missing
    // setting defaults to 1f, which counts as animations on.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
    }
}

/**
 * Incoming fade and slide are delayed by SWAP_OUT_MS, so the old content is gone before the new
 * one appears. The incoming content runs from 90 to 290 ms.
 */
private const val SWAP_IN_MS = 200
private const val SWAP_OUT_MS = 90
private val SwapInEasing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)

/**
 * Keyed fade/slide swap, so content switches cross-fade instead of snapping.
 *
 * @param soft reduced-magnitude variant (4dp rise / 3dp drop) so a background
 *   refresh that changed nothing doesn't visibly "pop" — just a crisp cross-fade.
 * @param contentAlignment how outgoing/incoming states are laid out against each other.
 * Under REDUCED MOTION this reduces to a short cross-fade with no slide and no scale.
 */
@Composable
fun <T> SwapContent(
    state: T,
    modifier: Modifier = Modifier,
    contentKey: (T) -> Any? = { it },
    soft: Boolean = false,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable (T) -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    val density = LocalDensity.current
    // 8dp rise in / 6dp drop out; reduced when [soft] is set so same-state refreshes stay crisp.
    val inOffset = density.run { (if (soft) 4.dp else 8.dp).roundToPx() }
    // Rounded to whole pixels. At density 2.0, 8dp gives 16px and 3dp gives 6px.
    val outOffset = density.run { (if (soft) 3.dp else 6.dp).roundToPx() }

    // A transition runs only when contentKey changes. A new state with an equal key recomposes in
    // place without animating.
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        contentAlignment = contentAlignment,
        transitionSpec = {
            if (reducedMotion) {
                ContentTransform(
                    fadeIn(animationSpec = tween(120)),
                    fadeOut(animationSpec = tween(120)),
                    sizeTransform = null,
                )
            } else {
                // Incoming content starts inOffset below and rises. Outgoing content also moves
                // up, because its target offset is negative. With a null sizeTransform, the
                // container takes its new size without animating.
                ContentTransform(
                    fadeIn(animationSpec = tween(SWAP_IN_MS, delayMillis = SWAP_OUT_MS, easing = SwapInEasing)) +
                        slideInVertically(animationSpec = tween(SWAP_IN_MS, delayMillis = SWAP_OUT_MS, easing = SwapInEasing)) { inOffset },
                    fadeOut(animationSpec = tween(SWAP_OUT_MS, easing = EaseIn)) +
                        slideOutVertically(animationSpec = tween(SWAP_OUT_MS, easing = EaseIn)) { -outOffset },
                    sizeTransform = null,
                )
            }
        },
        label = "swap",
        contentKey = contentKey,
    ) { shown -> content(shown) }
}
