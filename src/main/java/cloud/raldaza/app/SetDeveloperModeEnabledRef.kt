/*
 * Adapts a VpnViewModel into a (Boolean) -> Unit that forwards each value to
 * setDeveloperModeEnabled.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetDeveloperModeEnabledRef(
    private val viewModel: VpnViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDeveloperModeEnabled(enabled)
    }
}
