package cloud.raldaza.app.ui.sky

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * Screen-space bounds of the text staged on a sky plane, keyed by id.
 */
class SkyTextMask internal constructor() {
    /**
     * This is a snapshot state map, so composition or drawing that reads it is invalidated when a
     * box is put or removed.
     */
    internal val boxes = mutableStateMapOf<String, Rect>()
}
