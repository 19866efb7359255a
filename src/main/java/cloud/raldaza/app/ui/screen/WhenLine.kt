package cloud.raldaza.app.ui.screen

import androidx.compose.ui.graphics.Color
import cloud.raldaza.app.ui.theme.skyFgMuted

/**
 * One line of the "when" list: [text] drawn in [color], optionally [strong], with an
 * optional [lead] text, status [dot] and animated [spinner] before it. [key] identifies
 * the line.
 */
internal class WhenLine(
    val key: String,
    val text: String,
    val color: Color = skyFgMuted,
    val strong: Boolean = false,
    val lead: String? = null,
    val dot: Color? = null,
    val spinner: Color? = null,
)
