/*
 * Adapts a VpnViewModel into a (String) -> Unit that forwards each subscription to
 * consumeRefreshOutcome.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class ConsumeRefreshOutcomeRef(
    private val viewModel: VpnViewModel,
) : (String) -> Unit {
    override fun invoke(subscription: String) {
        viewModel.consumeRefreshOutcome(subscription)
    }
}
