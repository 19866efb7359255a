/*
 * No-argument action that calls BypassViewModel.probeSocks, usable as a plain click callback.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassProbeSocksAction(private val viewModel: BypassViewModel) : () -> Unit {
    override fun invoke() = viewModel.probeSocks()
}
