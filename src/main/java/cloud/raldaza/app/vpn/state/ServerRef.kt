/*
 * Identifies a server by key and display name, with xdns use off unless set.
 */
package cloud.raldaza.app.vpn.state

data class ServerRef(
    val key: String,
    val name: String,
    val usesXdns: Boolean = false,
)
