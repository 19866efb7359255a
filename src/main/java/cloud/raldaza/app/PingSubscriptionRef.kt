/*
 * Adapts a VpnViewModel into a (String) -> Unit that forwards each subscription to
 * pingSubscription.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class PingSubscriptionRef(
    private val viewModel: VpnViewModel,
) : (String) -> Unit {
    override fun invoke(subscription: String) {
        viewModel.pingSubscription(subscription)
    }
}
