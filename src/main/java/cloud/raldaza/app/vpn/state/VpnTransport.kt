package cloud.raldaza.app.vpn.state

/**
 * Brings a tunnel up and down.
 */
interface VpnTransport {
    /**
     * Start the tunnel described by [spec] and return its SOCKS port.
     */
    suspend fun start(spec: TunnelSpec): Int

    /**
     * Tear the transport down.
     */
    suspend fun stop()
}
