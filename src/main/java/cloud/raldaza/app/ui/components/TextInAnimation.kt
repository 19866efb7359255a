/*
 * Suspends 340 ms, then eases the given Animatable to 1 with a 380 ms tween, so the call returns
 * after roughly 720 ms.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * "TextIn": waits 340 ms, then eases [textIn] to 1 over 380 ms.
 */
internal suspend fun textInAnimation(textIn: Animatable<Float, AnimationVector1D>) {
    // The delay is cancellable, so cancelling the caller's coroutine during it skips the animation
    // entirely.
    delay(340)
    textIn.animateTo(1f, tween(durationMillis = 380, easing = FastOutSlowInEasing))
}
