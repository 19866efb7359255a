/*
 * Function object that forwards a chosen OlcrtcCarrier to BypassViewModel.setCarrier, usable as a
 * plain callback.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel
import cloud.raldaza.fallback.api.OlcrtcCarrier

internal class BypassCarrierSetter(private val viewModel: BypassViewModel) : (OlcrtcCarrier) -> Unit {
    override fun invoke(carrier: OlcrtcCarrier) = viewModel.setCarrier(carrier)
}
