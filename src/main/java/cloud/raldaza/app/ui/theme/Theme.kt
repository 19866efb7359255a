/*
 * Supplies the app's Material 3 theme and window bar colors from the Sky palette.
 * RaldazaCloudTheme reads SkyThemes.current, builds a color scheme from the Sky values through
 * skyColorScheme, and passes it with the shared Typography to MaterialTheme around the content.
 * SkySystemBars reads the same current theme on its own and repaints the host window's status and
 * navigation bars with one background color.
 */
package cloud.raldaza.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps every Material role onto the Sky palette, always starting from darkColorScheme. Several
 * roles share one value: the on-colors of primary, secondary, tertiary and error all use SkyBg,
 * and the surface and container levels collapse onto SkySurface, SkySurface2 and SkySurface3.
 */
private fun skyColorScheme() = darkColorScheme(
    primary = skyAccent,
    onPrimary = SkyBg,
    primaryContainer = SkyActionBottom,
    onPrimaryContainer = SkyFg,
    inversePrimary = SkyActionBottom,
    secondary = skyFgMuted,
    onSecondary = SkyBg,
    secondaryContainer = SkySurface2,
    onSecondaryContainer = SkyFg,
    tertiary = skyAccent,
    onTertiary = SkyBg,
    tertiaryContainer = SkySurface3,
    onTertiaryContainer = SkyFg,
    background = SkyBg,
    onBackground = SkyFg,
    surface = SkySurface,
    onSurface = SkyFg,
    surfaceVariant = SkySurface2,
    onSurfaceVariant = skyFgMuted,
    surfaceTint = skyAccent,
    inverseSurface = SkyFg,
    inverseOnSurface = SkyBg,
    error = skyDanger,
    onError = SkyBg,
    errorContainer = SkySurface3,
    onErrorContainer = SkyFg,
    outline = skyLineStrong,
    outlineVariant = SkyLine,
    scrim = SkyBg,
    surfaceBright = SkySurface,
    surfaceDim = SkySurface2,
    surfaceContainer = SkySurface2,
    surfaceContainerHigh = SkySurface2,
    surfaceContainerHighest = SkySurface3,
    surfaceContainerLow = SkySurface,
    surfaceContainerLowest = SkySurface,
)

@Composable
fun RaldazaCloudTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val current = SkyThemes.current
    // Keyed on the current theme, so the scheme is rebuilt when SkyThemes.current changes and
    // reused unchanged on other recompositions.
    val colors = remember(current) { skyColorScheme() }

    MaterialTheme(
        colorScheme = colors,
        typography = Typography,
        content = content,
    )
}

/**
 * Окрашивает системные бары (статус-бар, навигационная панель) под фон приложения и задаёт
 * контраст иконок по светлоте темы.
 */
@Suppress("DEPRECATION")
@Composable
fun SkySystemBars(background: Color = SkyBg) {
    val context = LocalContext.current
    val view = LocalView.current
    val theme = SkyThemes.current
    // Preview rendering has no real window, and only an Activity context exposes one, so in either
    // case the bars are left untouched.
    if (!view.isInEditMode && context is Activity) {
        val window = context.window
        // SideEffect runs after each committed composition, so the window is written only once
        // this composition has applied. Both bars get the same ARGB value of background.
        SideEffect {
            window.statusBarColor = background.toArgb()
            window.navigationBarColor = background.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A light appearance asks for dark bar icons, so a light theme gets dark icons and
                // any other theme gets light ones.
                isAppearanceLightStatusBars = theme.light
                isAppearanceLightNavigationBars = theme.light
            }
        }
    }
}
