package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cloud.raldaza.app.ui.theme.skyFgSubtle

// Shared, non-capturing content slots used by the settings screen rows.
internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Each slot is a single shared instance that captures nothing, so every row passing it gets the
   * same object on every recomposition. All RowScope slots here draw only RowChevron.
   */
  internal val `lambda$_2053314296`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_1163977985`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$937850560`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$669372968`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_1699770672`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_1746067705`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_523465080`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_1058369390`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$1972009353`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  internal val `lambda$_2136632397`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }

  /**
   * Hint text shows the expected input, two IPv4 addresses separated by a comma. It has no
   * RowScope receiver, so it fits a plain content slot.
   */
  internal val `lambda$893622358`: @Composable () -> Unit = {
    Text(
      text = "Например: 77.88.8.8, 77.88.8.1",
      color = skyFgSubtle
    )
  }

  internal val `lambda$_1925933190`: @Composable RowScope.() -> Unit = {
    RowChevron()
  }
}
