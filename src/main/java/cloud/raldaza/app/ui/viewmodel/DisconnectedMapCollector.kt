/*
 * Forwards each VpnState to the wrapped collector as true if it is Disconnected, else false;
 * repeated values are not filtered out.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.state.VpnState

import kotlinx.coroutines.flow.FlowCollector

class DisconnectedMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        collector.emit(value is VpnState.Disconnected)
    }
}
