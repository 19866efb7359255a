package cloud.raldaza.app.ui.screen

import androidx.compose.runtime.MutableFloatState

/** Dismisses when dragged past 220 or flung faster than 1200, then resets the drag offset. */
internal suspend fun dismissOrResetDrag(
    velocity: Float,
    onDismiss: () -> Unit,
    dragged: MutableFloatState,
) {
    // Either test alone dismisses; exactly 220 or 1200 does not.
    if (dragged.floatValue > 220f || velocity > 1200f) onDismiss()
    // Runs on both branches, after onDismiss.
    dragged.floatValue = 0f
}
