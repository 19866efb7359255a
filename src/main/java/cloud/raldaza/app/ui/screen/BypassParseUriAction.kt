package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

/**
 * Takes no input; parsing reads whatever the view model already holds.
 */
private class BypassParseUriAction(private val viewModel: BypassViewModel) : () -> Unit {
    override fun invoke() = viewModel.parseUri()
}
