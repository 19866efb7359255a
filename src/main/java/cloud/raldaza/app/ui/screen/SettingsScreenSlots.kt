/*
 * Holds ready-made composable content lambdas for settings rows: trailing slots that each draw
 * RowChevron inside a RowScope, and one hint slot showing example DNS addresses in the subtle
 * foreground color. Because each lambda is a property of an object, it is built once, and the same
 * instance is passed on every recomposition.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cloud.raldaza.app.ui.theme.skyFgSubtle

// Shared, non-capturing content slots used by the settings screen rows.
internal object SettingsScreenSlots {
  internal val backgroundGuardChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val appsChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val updatesChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val logsChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val advancedChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val developerChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val updateDetailsChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val balancersChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val healthChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val reconnectsChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  /**
   * Unlike the chevron slots, this one has no RowScope receiver, so it can fill a slot that is not
   * a row. Its text gives a comma-separated pair of addresses as the example.
   */
  internal val dnsOverrideHint: @Composable () -> Unit = {
    Text(
      text = "Например: 77.88.8.8, 77.88.8.1",
      color = skyFgSubtle
    )
  }

  internal val bypassChevron: @Composable RowScope.() -> Unit = {
    RowChevron()
  }
}
