@file:JvmName("VpnStateKt")

package cloud.raldaza.app.vpn.state

/** True when the tunnel is fully up (the only state that exposes a SOCKS port). */
val VpnState.isConnected: Boolean
    get() = this is VpnState.Connected

/**
 * The SOCKS port, or null when not Connected.
 */
val VpnState.socksPortOrNull: Int?
    get() = (this as? VpnState.Connected)?.socksPort
