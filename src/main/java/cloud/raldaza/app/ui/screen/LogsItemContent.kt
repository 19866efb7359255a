/*
 * Renders one log entry, chosen by index from a string list, as Compose text for a lazy list item.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.ui.theme.skyFgMuted

// Draws the log line at the given index as muted monospace text.
class LogsItemContent(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        Text(
            text = items[index],
            color = skyFgMuted,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
        )
    }
}
