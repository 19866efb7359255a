/*
 * State of a connection check: idle, running, or a finished Result holding text and a color.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.ui.graphics.Color

sealed class ConnectionCheck {
    class Result(val text: String, val tone: Color) : ConnectionCheck()

    object Idle : ConnectionCheck()
    object Running : ConnectionCheck()
}
