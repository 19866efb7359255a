/*
 * Adapts a VpnViewModel into a (String) -> Unit that forwards each URL to setCheckUrl.
 */
package cloud.raldaza.app

import cloud.raldaza.app.ui.viewmodel.VpnViewModel

private class SetCheckUrlRef(
    private val viewModel: VpnViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.setCheckUrl(url)
    }
}
