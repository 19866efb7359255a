/*
 * Forwards each query text change straight to the view model's setQuery.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel

internal class QueryChangeHandler(
    private val viewModel: AppRoutingViewModel
) : (String) -> Unit {
    override fun invoke(query: String)  = viewModel.setQuery(query)
    
}
