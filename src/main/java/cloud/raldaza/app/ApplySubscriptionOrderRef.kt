/*
 * Adapts a VpnViewModel into a (List<String>) -> Unit that forwards each list to
 * applySubscriptionOrder.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class ApplySubscriptionOrderRef(
    private val viewModel: VpnViewModel,
) : (List<String>) -> Unit {
    override fun invoke(order: List<String>) {
        viewModel.applySubscriptionOrder(order)
    }
}
