/*
 * Boolean callback that passes the chain-through-VPN toggle straight to
 * BypassViewModel.setChainThroughVpn.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassChainThroughVpnSetter(private val viewModel: BypassViewModel) : (Boolean) -> Unit {
    override fun invoke(chain: Boolean) = viewModel.setChainThroughVpn(chain)
}
