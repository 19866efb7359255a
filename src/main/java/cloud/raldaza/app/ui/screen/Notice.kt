package cloud.raldaza.app.ui.screen

import androidx.compose.ui.graphics.Color
import cloud.raldaza.app.ui.theme.skyFgMuted

/**
 * Icon and text notice with an optional tappable `action`.
 */
internal class Notice(
    val icon: Int,
    val text: String,
    val action: String? = null,
    val iconTint: Color = skyFgMuted,
    val onClick: (() -> Unit)? = null,
)
