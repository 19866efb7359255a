/*
 * String callback handing key text to BypassViewModel.setKeyHex, with no checking done here.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassKeyHexSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(key: String) = viewModel.setKeyHex(key)
}
