package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared, non-capturing content slots used by the SkyKit components.
internal object `ComposableSingletons$SkyKitKt` {
  // Empty trailing slot.
  internal val `lambda$_1785905601`: @Composable RowScope.() -> Unit = { }

  // Empty trailing slot.
  internal val `lambda$1435971361`: @Composable RowScope.() -> Unit = { }

  /**
   * It has no RowScope receiver, unlike the empty slots, and draws only SheetGrab.
   */
  internal val `lambda$_1755951039`: @Composable () -> Unit = {
    SheetGrab()
  }
}
