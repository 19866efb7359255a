/*
 * Four ring states: idle, ok, busy and warn.
 */
package cloud.raldaza.app.ui.screen

internal enum class MedalRing { IDLE, OK, BUSY, WARN }
