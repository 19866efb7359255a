/*
 * Adapts a VpnViewModel into a (Boolean) -> Unit that forwards each value to setAutoPingOnStart.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetAutoPingOnStartRef(
    private val viewModel: VpnViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoPingOnStart(enabled)
    }
}
