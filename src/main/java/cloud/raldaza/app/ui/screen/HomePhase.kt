/*
 * Four connection states for the home screen: off, connecting, on, reconnecting.
 */
package cloud.raldaza.app.ui.screen

enum class HomePhase { OFF, CONNECTING, ON, RECONNECTING }
