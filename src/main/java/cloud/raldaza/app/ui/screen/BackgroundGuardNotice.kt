/*
 * Holds whether a fix is needed and the callback that opens it.
 */
package cloud.raldaza.app.ui.screen

class BackgroundGuardNotice(
    val needsFix: Boolean,
    val open: () -> Unit,
)
