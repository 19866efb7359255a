package cloud.raldaza.app.ui.screen

/**
 * Private, so only this file can use these sub-page values.
 */
private enum class SettingsSubScreen { APPS, UPDATES, LOGS, ADVANCED, DEVELOPER, BALANCERS, HEALTH, RECONNECTS }
