/*
 * Plays two long-press haptic ticks, separated by a 110 ms suspension.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

/**
 * Two long-press haptic ticks, 110 ms apart.
 */
internal suspend fun hapticPressEffect(haptic: HapticFeedback) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Cancelling the calling coroutine during this delay skips the second tick.
    delay(110L)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
}
