/*
 * Adapts a VpnViewModel into a (ReconnectPriority) -> Unit that passes each chosen priority
 * straight to setReconnectPriority.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetReconnectPriorityRef(
    private val viewModel: VpnViewModel,
) : (ReconnectPriority) -> Unit {
    override fun invoke(priority: ReconnectPriority) {
        viewModel.setReconnectPriority(priority)
    }
}
