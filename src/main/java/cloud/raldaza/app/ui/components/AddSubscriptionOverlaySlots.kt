/*
 * Holds a composable slot that renders the overlay subtitle as centred small body text in a faded
 * ink colour, built as an AnimatedContentScope extension so it can be handed to an AnimatedContent
 * call elsewhere.
 */
package cloud.raldaza.app.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cloud.raldaza.app.ui.theme.skyInk
import androidx.compose.ui.text.style.TextAlign

internal object AddSubscriptionOverlaySlots {
    // Animated subtitle text shown in the add-subscription overlay.
    val subtitleContent: @Composable AnimatedContentScope.(String) -> Unit = { text ->
        Text(
            text = text,
            color = skyInk.copy(alpha = 0.55f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
