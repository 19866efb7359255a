/*
 * Function object passing a selected OlcrtcTransport straight to BypassViewModel.setTransport,
 * usable as an (OlcrtcTransport) -> Unit callback.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel
import cloud.raldaza.fallback.api.OlcrtcTransport

internal class BypassTransportSetter(private val viewModel: BypassViewModel) : (OlcrtcTransport) -> Unit {
    override fun invoke(transport: OlcrtcTransport) = viewModel.setTransport(transport)
}
