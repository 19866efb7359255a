package cloud.raldaza.app.vpn.state

/**
 * The VPN lifecycle states.
 */
sealed interface VpnState {
    /** A tunnel is up. [socksPort] is the SOCKS port; [sinceUptimeMs] marks when it came up. */
    data class Connected(val server: ServerRef, val socksPort: Int, val sinceUptimeMs: Long) : VpnState

    /** A tunnel attempt for [server] is starting; [stage] names the current phase. */
    data class Connecting(val server: ServerRef, val stage: String) : VpnState

    /** No tunnel is up. */
    data object Disconnected : VpnState

    /** A disconnect is in progress. */
    data object Disconnecting : VpnState
}
