/*
 * String callback forwarding raw URI text unchanged to BypassViewModel.setRawUri.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassRawUriSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(uri: String) = viewModel.setRawUri(uri)
}
