package cloud.raldaza.app.ui.screen

/**
 * A null onClick means the value has no click action.
 */
private class Fact(val value: String, val onClick: (() -> Unit)?)
