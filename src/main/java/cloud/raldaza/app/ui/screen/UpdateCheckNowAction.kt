/*
 * Lets the update check be passed anywhere a () -> Unit callback is expected.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.UpdateViewModel

// Invokes UpdateViewModel.checkNow().
internal class UpdateCheckNowAction(private val viewModel: UpdateViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkNow()
}
