/*
 * Adapts a VpnViewModel into a (String) -> Unit that forwards each value to setDnsOverride.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetDnsOverrideRef(
    private val viewModel: VpnViewModel,
) : (String) -> Unit {
    override fun invoke(dns: String) {
        viewModel.setDnsOverride(dns)
    }
}
