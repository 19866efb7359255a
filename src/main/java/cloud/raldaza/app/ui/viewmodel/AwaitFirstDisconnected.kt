/*
 * Suspends until the controller's state flow emits a Disconnected value, then returns that state.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.state.VpnState
import kotlinx.coroutines.flow.first

internal suspend fun VpnViewModel.awaitFirstDisconnected() = controller.state.first { it is VpnState.Disconnected }
