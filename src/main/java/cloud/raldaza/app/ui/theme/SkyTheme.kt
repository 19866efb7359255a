package cloud.raldaza.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * A named color theme: accent colors, action colors, HSL values and the
 * neutral colors used around them.
 */
data class SkyTheme(
    val id: String,
    val name: String,
    val accent: Color,
    val bright: Color,
    val dim: Color,
    val rgb: Color,
    // Action colors.
    val action: Color,
    val actionHover: Color,
    val actionLine: Color,
    // HSL.
    val hue: Float,
    val sat: Float,
    // Defaults to [rgb].
    val wash: Color = rgb,
    // Defaults to NightNeutrals.
    val neutrals: SkyNeutrals = NightNeutrals,
    val pinkCat: Boolean = false,
    val homeGradient: Brush? = null,
) {
    // A theme counts as light exactly when pinkCat is set.
    val light: Boolean get() = pinkCat
}
