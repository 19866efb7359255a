/*
 * Defines the app's text styles, all in the Onest family from bundled font resources.
 * AppFontFamily binds four weights to four font files. onest copies a default Material style with
 * that family and a fixed letter spacing, while other roles are built from scratch with their own
 * size, line height and weight. Typography collects both kinds and is what RaldazaCloudTheme
 * passes to MaterialTheme.
 */
package cloud.raldaza.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.R

/** Шрифт приложения (Onest). */
val AppFontFamily = FontFamily(
    Font(R.font.onest_regular, FontWeight.Normal),
    Font(R.font.onest_medium, FontWeight.Medium),
    Font(R.font.onest_semibold, FontWeight.SemiBold),
    Font(R.font.onest_bold, FontWeight.Bold),
)

/** Типографика: Onest во всех стилях. */
private val base = Typography()

/**
 * Replaces letter spacing rather than adjusting it. With the default 0, every base style loses its
 * own tracking, and labelLarge, called with 0.1f, ends at 0.1sp whatever the base had. Size, line
 * height and weight are kept from base.
 */
private fun TextStyle.onest(letterSpacing: Float = 0f) =
    copy(fontFamily = AppFontFamily, letterSpacing = letterSpacing.sp)

/**
 * Explicit TextStyle entries inherit nothing from base, so any field left out takes the TextStyle
 * default. labelSmall, for example, is 13sp on 18sp like bodySmall and differs only by Medium
 * weight and 0.2sp spacing.
 */
val Typography = Typography(
    displayLarge = base.displayLarge.onest(),
    displayMedium = base.displayMedium.onest(),
    displaySmall = base.displaySmall.onest(),
    headlineLarge = base.headlineLarge.onest(),
    headlineMedium = base.headlineMedium.onest(),
    headlineSmall = TextStyle(fontSize = 25.sp, lineHeight = 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    titleLarge = base.titleLarge.onest(),
    titleMedium = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    titleSmall = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Normal, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal, fontFamily = AppFontFamily, letterSpacing = 0.sp),
    labelLarge = base.labelLarge.onest(0.1f),
    labelMedium = base.labelMedium.onest(0.2f),
    labelSmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium, fontFamily = AppFontFamily, letterSpacing = 0.2.sp),
)
