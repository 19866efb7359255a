/*
 * Draws a screen title as bold headlineMedium text in the onSurface color.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Plain screen title. */
@Composable
internal fun ScreenHeader(title: String, modifier: Modifier = Modifier) {
    // Color and style are read from MaterialTheme, so the title follows the enclosing theme; the
    // modifier is passed through for the caller's layout.
    Text(
        title,
        modifier,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium,
    )
}
