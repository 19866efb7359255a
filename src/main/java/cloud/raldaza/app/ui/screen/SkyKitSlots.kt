package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared, non-capturing content slots used by the SkyKit components.
internal object SkyKitSlots {
  // Empty trailing slot.
  internal val sheetTitleTrailing: @Composable RowScope.() -> Unit = { }

  // Empty trailing slot.
  internal val sheetRowTrailing: @Composable RowScope.() -> Unit = { }

  /**
   * It has no RowScope receiver, unlike the empty slots, and draws only SheetGrab.
   */
  internal val sheetGrab: @Composable () -> Unit = {
    SheetGrab()
  }
}
