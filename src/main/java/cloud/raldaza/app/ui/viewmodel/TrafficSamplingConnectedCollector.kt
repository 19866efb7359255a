/*
 * Forwards, for every VpnUiState, whether its connection state is CONNECTED to the wrapped
 * collector.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TrafficSamplingConnectedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<VpnUiState> {
    override suspend fun emit(value: VpnUiState) {
        // Every state other than CONNECTED maps to false.
        collector.emit(value.connectionState == ConnectionState.CONNECTED)
    }
}
