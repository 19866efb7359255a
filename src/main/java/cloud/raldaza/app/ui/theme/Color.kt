package cloud.raldaza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raldaza colours, read from the current theme. Surfaces, ink and
 * semantic colours come from the theme's neutrals; the accent colours
 * come from the theme itself.
 */
val SkyBg: Color get() = SkyThemes.current.neutrals.bg
/**
 * Each getter reads SkyThemes.current on every access and caches nothing, so a theme switch shows
 * on the next read.
 */
val SkySurface: Color get() = SkyThemes.current.neutrals.surface
val SkySurface2: Color get() = SkyThemes.current.neutrals.surface2
val SkySurface3: Color get() = SkyThemes.current.neutrals.surface3
val SkyLine: Color get() = SkyThemes.current.neutrals.line
val skyLineStrong: Color get() = SkyThemes.current.neutrals.lineStrong

// Ink.
val SkyFg: Color get() = SkyThemes.current.neutrals.fg
val skyFgMuted: Color get() = SkyThemes.current.neutrals.fgMuted
val skyFgSubtle: Color get() = SkyThemes.current.neutrals.fgSubtle

/** Ink that lives on the accent. */
val skyInk: Color get() = SkyThemes.current.neutrals.ink

/** The active theme's accent colours. */
val skyAccent: Color get() = SkyThemes.current.accent
val skyAccentBright: Color get() = SkyThemes.current.bright
val skyAccentDim: Color get() = SkyThemes.current.dim
/**
 * Line and wash apply fixed alphas of 0.6 and 0.1 to the theme's rgb and wash colours.
 */
val skyAccentLine: Color get() = SkyThemes.current.rgb.copy(alpha = 0.6f)
/** Gentle accent tint for washes. */
val skyAccentWash: Color get() = SkyThemes.current.wash.copy(alpha = 0.1f)

/** Primary action colours. */
val skyActionTop: Color get() = SkyThemes.current.actionHover
/**
 * The top uses the hover shade and the bottom uses the plain action colour.
 */
val SkyActionBottom: Color get() = SkyThemes.current.action
val skyActionLine: Color get() = SkyThemes.current.actionLine

/**
 * Status colours come from the neutrals rather than the accent fields.
 */
val skyOk: Color get() = SkyThemes.current.neutrals.ok
val skyAmber: Color get() = SkyThemes.current.neutrals.amber
val skyDanger: Color get() = SkyThemes.current.neutrals.danger

/** Cloud body colour. */
val skyCloudGray: Color get() = SkyThemes.current.neutrals.cloudGray

/** Raised sheet / slide-over surface. */
val SkySheet: Color get() = SkyThemes.current.neutrals.sheet

/** Base colour of the scrims. */
val skyScrimBase: Color get() = SkyThemes.current.neutrals.scrimBase

/** Scrim behind sheets. */
val skySheetScrim: Color get() = SkyThemes.current.neutrals.sheetScrim

/** Knob colour of a switch in its off state. */
val skySwitchKnobOff: Color get() = SkyThemes.current.neutrals.switchKnobOff

/** Backdrop behind country flags. */
val SkyFlagBackdrop: Color get() = SkyThemes.current.neutrals.flagBackdrop
