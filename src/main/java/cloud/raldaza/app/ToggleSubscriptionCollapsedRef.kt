/*
 * Adapts a VpnViewModel into a (String) -> Unit; each call goes to toggleSubscriptionExpanded with
 * the same string.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class ToggleSubscriptionCollapsedRef(
    private val viewModel: VpnViewModel,
) : (String) -> Unit {
    override fun invoke(subscription: String) {
        viewModel.toggleSubscriptionExpanded(subscription)
    }
}
