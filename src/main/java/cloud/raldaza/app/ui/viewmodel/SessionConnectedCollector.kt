/*
 * Adapts a Boolean collector so each VpnUiState it receives is forwarded as a connected flag.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SessionConnectedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<VpnUiState> {
    override suspend fun emit(value: VpnUiState) {
        // Every state is passed on, so repeated states yield repeated values.
        collector.emit(value.connectionState == ConnectionState.CONNECTED)
    }
}
