/*
 * Renders one manual-list row, showing whether the app is manually selected and whether a rule set
 * covers it; tapping toggles its package in the view model.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cloud.raldaza.app.ui.viewmodel.AppRoutingUiState
import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel
import cloud.raldaza.app.ui.viewmodel.InstalledApp

internal class ManualAppsItemContent(
    private val items: List<InstalledApp>,
    private val state: AppRoutingUiState,
    private val setCovered: Set<String>,
    private val viewModel: AppRoutingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if index is past the list's end.
        val app = items[index]
        // The remembered toggle lambda is rebuilt only when the view model or app changes.
        AppRow(
            app = app,
            selected = app.packageName in state.selectedPackages,
            inRuleSet = app.packageName in setCovered,
            onToggle = remember(viewModel, app) {
                { viewModel.togglePackage(app.packageName) }
            },
        )
    }
}
