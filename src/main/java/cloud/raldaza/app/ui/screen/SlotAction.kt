package cloud.raldaza.app.ui.screen

/**
 * Private, so only this file can use these values.
 */
private enum class SlotAction { NONE, AUTO_SELECT, CHECK }
