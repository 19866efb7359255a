package cloud.raldaza.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * "Approach": springs [approach] to 1 with a bouncy, fairly stiff spring.
 */
internal suspend fun approachAnimation(approach: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets the value pass 1 and bounce back before settling.
    approach.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 400f))
}
