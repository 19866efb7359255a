/*
 * Describes one tunnel start: the config path and server name are required, the SOCKS port
 * defaults to 10808, and every flag defaults to off.
 */
package cloud.raldaza.app.vpn.state

data class TunnelSpec(
    val configPath: String,
    val serverName: String,
    val socksPort: Int = DEFAULT_SOCKS_PORT,
    val restartTun2socks: Boolean = false,
    val usesXdns: Boolean = false,
    val legacySavedConfig: Boolean = false,
) {
    companion object {
        const val DEFAULT_SOCKS_PORT = 10808
    }
}
