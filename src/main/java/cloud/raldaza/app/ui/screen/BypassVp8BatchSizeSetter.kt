/*
 * String callback giving VP8 batch size text, unparsed here, to BypassViewModel.setVp8BatchSize.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassVp8BatchSizeSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(batch: String) = viewModel.setVp8BatchSize(batch)
}
