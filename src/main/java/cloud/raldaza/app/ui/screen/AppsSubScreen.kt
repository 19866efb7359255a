/*
 * Lists the sub-screens that the apps area can show.
 */
package cloud.raldaza.app.ui.screen

internal enum class AppsSubScreen { PRESETS, PRESET_DETAIL, CUSTOM, CUSTOM_EDIT, MANUAL }
