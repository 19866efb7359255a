package cloud.raldaza.app.ui.screen

import androidx.compose.runtime.MutableFloatState

/** Resets the sheet drag offset. */
internal suspend fun resetDragState(dragged: MutableFloatState) {
    // Any composition reading this state recomposes with an offset of zero.
    dragged.floatValue = 0f
}
