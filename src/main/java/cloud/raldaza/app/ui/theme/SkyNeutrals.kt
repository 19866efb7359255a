package cloud.raldaza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Neutral UI colors that go with a [SkyTheme]'s accent colors.
 */
data class SkyNeutrals(
    // Surfaces
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val line: Color,
    val lineStrong: Color,
    // Foreground
    val fg: Color,
    val fgMuted: Color,
    val fgSubtle: Color,
    val ink: Color,
    // Status
    val ok: Color,
    val amber: Color,
    val danger: Color,
    val cloudGray: Color,
    val sheet: Color,
    // Scrims
    val scrimBase: Color,
    val sheetScrim: Color,
    val switchKnobOff: Color,
    val flagBackdrop: Color,
)
