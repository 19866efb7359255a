package cloud.raldaza.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * "Draw": after a short delay, eases [draw] to 1 over 560 ms.
 */
internal suspend fun drawAnimation(draw: Animatable<Float, AnimationVector1D>) {
    // The 100 ms delay is inside the spec, so the value reaches 1 at 660 ms.
    draw.animateTo(1f, tween(durationMillis = 560, delayMillis = 100, easing = FastOutSlowInEasing))
}
