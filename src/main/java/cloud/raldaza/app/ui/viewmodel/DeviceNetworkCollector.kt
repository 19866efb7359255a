/*
 * Copies each emitted device network into the UI state, replacing the previous value and leaving
 * all other fields untouched.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.net.DeviceNetwork
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeviceNetworkCollector(private val viewModel: VpnViewModel) : FlowCollector<DeviceNetwork> {
    override suspend fun emit(network: DeviceNetwork) {
        viewModel._uiState.update {
            it.copy(
                deviceNetwork = network,
            )
        }
    }
}
