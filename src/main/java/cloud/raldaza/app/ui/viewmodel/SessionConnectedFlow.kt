/*
 * Presents a VpnUiState flow as a Boolean connected flag by wrapping each downstream collector.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionConnectedFlow(private val upstream: Flow<VpnUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the upstream again.
        upstream.collect(SessionConnectedCollector(collector))
    }
}
