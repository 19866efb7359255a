/*
 * Renders one row of a custom set's app list, marking apps whose package is already in the set and
 * wiring a tap to toggle that app for the set by its id.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cloud.raldaza.app.data.repository.AppRuleSet
import cloud.raldaza.app.ui.viewmodel.InstalledApp

internal class CustomSetItemContent(
    private val items: List<InstalledApp>,
    private val setPackages: Set<String>,
    private val onToggleApp: (String, String, String) -> Unit,
    private val set: AppRuleSet,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        val included = app.packageName in setPackages
        // The remembered toggle lambda is rebuilt only when the callback, set or app changes.
        AppRow(
            app = app,
            selected = included,
            onToggle = remember(onToggleApp, set, app) {
                { onToggleApp(set.id, app.packageName, app.label) }
            },
        )
    }
}
