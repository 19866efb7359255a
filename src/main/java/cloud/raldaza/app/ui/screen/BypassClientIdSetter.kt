/*
 * String callback forwarding each client ID edit unchanged to BypassViewModel.setClientId.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassClientIdSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(clientId: String) = viewModel.setClientId(clientId)
}
