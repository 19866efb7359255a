/*
 * No-argument action that triggers BypassViewModel.parseUri, usable wherever a () -> Unit is
 * expected.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassParseUriAction(private val viewModel: BypassViewModel) : () -> Unit {
    override fun invoke() = viewModel.parseUri()
}
