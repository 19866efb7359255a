/*
 * Either a connection with its SOCKS port or a failure whose cause may be null; isConnected only
 * checks the subtype.
 */
package cloud.raldaza.app.vpn.state

sealed interface ConnectResult {
    data class Connected(val socksPort: Int) : ConnectResult
    data class Failed(val cause: Throwable?) : ConnectResult
    val isConnected: Boolean get() = this is Connected
}
