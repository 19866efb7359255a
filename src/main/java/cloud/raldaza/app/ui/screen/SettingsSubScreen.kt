package cloud.raldaza.app.ui.screen

/**
 * Sub-pages of the settings screen. BALANCERS, HEALTH, RECONNECTS and BYPASS open from DEVELOPER.
 */
internal enum class SettingsSubScreen { APPS, UPDATES, LOGS, ADVANCED, DEVELOPER, BALANCERS, HEALTH, RECONNECTS, BYPASS }
