package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps [VpnUiState] into a Boolean flow that is true only while the connection
 * state is [ConnectionState.CONNECTED].
 */
internal class TrafficSamplingConnectedFlow(
    private val upstream: Flow<VpnUiState>,
) : Flow<Boolean> {
    /**
     * Each collect starts its own upstream collection and forwards one Boolean per state, repeats
     * included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TrafficSamplingConnectedCollector(collector))
    }
}
