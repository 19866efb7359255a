/*
 * String callback passing VP8 frame rate text, unparsed, to BypassViewModel.setVp8Fps.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.BypassViewModel

internal class BypassVp8FpsSetter(private val viewModel: BypassViewModel) : (String) -> Unit {
    override fun invoke(fps: String) = viewModel.setVp8Fps(fps)
}
