/*
 * Builds a Context with a capped font scale and, on narrow screens, a lowered density so layouts
 * see a smallest width of at least 360dp. wrap copies the base configuration, adjusts the copy and
 * creates a new context only if something changed; otherwise it returns the base unchanged.
 */
package cloud.raldaza.app.ui

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

/**
 * Ограничивает системный масштаб шрифта и на узких экранах уменьшает плотность так,
 * чтобы наименьшая ширина была не меньше [MIN_SMALLEST_WIDTH_DP], — крупный
 * системный масштаб не ломает верстку.
 */
object StableDisplayScale {

    private const val MAX_FONT_SCALE = 1.1f
    private const val MIN_SMALLEST_WIDTH_DP = 360

    fun wrap(base: Context): Context {
        // Works on a copy so the base resources' configuration is left untouched.
        val config = Configuration(base.resources.configuration)
        var changed = false

        if (config.fontScale > MAX_FONT_SCALE) {
            config.fontScale = MAX_FONT_SCALE
            changed = true
        }

        val smallestWidthDp = config.smallestScreenWidthDp
        // Zero means the width is undefined, so it is skipped. For 320dp the scale is 320/360 ≈
        // 0.889: a density of 440 dpi becomes 391, and the width and height in dp grow by the same
        // factor.
        if (smallestWidthDp in 1..<MIN_SMALLEST_WIDTH_DP) {
            val logicalScale = smallestWidthDp / MIN_SMALLEST_WIDTH_DP.toFloat()

            config.densityDpi = (config.densityDpi * logicalScale)
                .toInt()
                .coerceAtLeast(DisplayMetrics.DENSITY_LOW)
            config.smallestScreenWidthDp = MIN_SMALLEST_WIDTH_DP

            if (config.screenWidthDp > 0) {
                config.screenWidthDp = (config.screenWidthDp / logicalScale).toInt()
            }
            if (config.screenHeightDp > 0) {
                config.screenHeightDp = (config.screenHeightDp / logicalScale).toInt()
            }
            changed = true
        }

        return if (changed) base.createConfigurationContext(config) else base
    }
}
