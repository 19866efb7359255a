/*
 * Replaces the UI's exit info map with each emitted map, then suspends 300 ms, so the next map
 * reaches it no sooner than that.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.ExitInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ExitInfoCacheCollector(private val viewModel: VpnViewModel) : FlowCollector<Map<String, ExitInfo>> {
    override suspend fun emit(map: Map<String, ExitInfo>) {
        viewModel._uiState.update { it.copy(serverExitInfo = map) }
        delay(300)
    }
}
