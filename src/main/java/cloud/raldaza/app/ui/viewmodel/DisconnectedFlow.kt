/*
 * Turns a VpnState flow into a Boolean flow that is true only for Disconnected states; each
 * collect wraps the caller's collector and collects upstream.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.state.VpnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisconnectedFlow(
    private val upstream: Flow<VpnState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DisconnectedMapCollector(collector))
    }
}
