/*
 * String callback that forwards each room ID edit to BypassViewModel.setRoomId.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassRoomIdSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(roomId: String) = viewModel.setRoomId(roomId)
}
