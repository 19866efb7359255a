/*
 * Top-level screens, saved by name so that saved UI state can restore them.
 */
package cloud.raldaza.app

enum class AppScreen {
    HOME,
    DETAILS,
    SETTINGS,
    APPS,
}
