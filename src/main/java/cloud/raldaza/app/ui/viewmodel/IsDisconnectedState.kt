/*
 * Reports whether a VPN state is VpnState.Disconnected. Only this file can call it.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.state.VpnState

private fun isDisconnectedState(state: VpnState): Boolean = state is VpnState.Disconnected
