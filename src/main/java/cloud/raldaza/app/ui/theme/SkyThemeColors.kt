/*
 * Holds two fixed neutral palettes, one dark and one light cream, and two colour helpers for
 * deriving theme variants. `SkyNeutrals` is built from nineteen positional colours. `themed`
 * rotates a colour's hue around the grey axis and then rescales its saturation around its luma.
 * `towardWhite` blends each channel toward white.
 */
package cloud.raldaza.app.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.sin

/** Тёмные нейтрали. */
val NightNeutrals = SkyNeutrals(
    Color(0xFF000000),
    Color(0xFF101214),
    Color(0xFF171A20),
    Color(0xFF1F232B),
    Color(0x17FFFFFF),
    Color(0x29FFFFFF),
    Color(0xFFF5F7FC),
    Color(0xFFADB5C3),
    Color(0xFF9098A7),
    Color.White,
    Color(0xFF6FD6A5),
    Color(0xFFF0B95C),
    Color(0xFFFF8A8A),
    Color(0xFFA8B2C4),
    Color(0xFF0B0D12),
    Color.Black,
    Color(0xA3020409),
    Color(0xFFC6CDD9),
    Color(0xFF12151C)
)

/** Светлые кремовые нейтрали, основа для кошачьих тем. */
val CuteNeutrals = SkyNeutrals(
    Color(0xFFFFF4F7),
    Color(0xFFFFFFFF),
    Color(0xFFFDEAF0),
    Color(0xFFF8DCE6),
    Color(0x1A3D2A30),
    Color(0x333D2A30),
    Color(0xFF3D2A30),
    Color(0xFF725A61),
    Color(0xFF8A7179),
    Color(0xFF3D2A30),
    Color(0xFF1F9157),
    Color(0xFFB0690A),
    Color(0xFFCF3550),
    Color(0xFFE0628E),
    Color(0xFFFFF8FA),
    Color(0xFFFFF4F7),
    Color(0x663D2A30),
    Color(0xFFFFFFFF),
    Color(0xFFF8DCE6)
)

/**
 * Перекраска под тему: поворот оттенка на theme.hue градусов вокруг серой оси,
 * затем насыщенность theme.sat относительно яркости (luma). Альфа сохраняется.
 */
fun Color.themed(theme: SkyTheme): Color {
    // Skips the trigonometry when neither step would change the colour.
    if (theme.hue == 0f && theme.sat == 1f) return this
    val rad = Math.toRadians(theme.hue.toDouble())
    val cosA = cos(rad).toFloat()
    val sinA = sin(rad).toFloat()
    val r = red
    val g = green
    val b = blue
    val k = 0.57735f // 1/√3 — компонента единичного вектора серой оси
    val bk = b * k
    val gk = g * k
    // Because k·k ≈ 1/3, shift equals the channel mean times (1 − cos). This is the axis term of a
    // rotation about (1,1,1)/√3, so greys are left where they are.
    val shift = (r + g + b) * k * (1f - cosA) * k
    val rr = r * cosA + (bk - gk) * sinA + shift
    val rk = r * k
    val gg = g * cosA + (rk - bk) * sinA + shift
    val bb = b * cosA + (gk - rk) * sinA + shift
    // Rec. 601 luma weights are used. For sat 0, pure red (1,0,0) at hue 0 gives luma 0.299 and
    // becomes grey (0.299, 0.299, 0.299). The rotation can leave the unit range, so each channel
    // is clamped.
    val luma = 0.299f * rr + 0.587f * gg + 0.114f * bb
    return Color(
        ((rr - luma) * theme.sat + luma).coerceIn(0f, 1f),
        ((gg - luma) * theme.sat + luma).coerceIn(0f, 1f),
        (luma + (bb - luma) * theme.sat).coerceIn(0f, 1f),
        alpha
    )
}

/**
 * Moves each channel the fraction k toward 1 while keeping alpha. For example, k = 0.5 turns red
 * 0.2 into 0.6. k itself is not clamped.
 */
fun Color.towardWhite(k: Float): Color = Color(
    red + (1f - red) * k,
    green + (1f - green) * k,
    blue + (1f - blue) * k,
    alpha
)
