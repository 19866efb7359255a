/*
 * Tells whether a connect attempt came from the user or started automatically.
 */
package cloud.raldaza.app.vpn.state

enum class ConnectOrigin {
    USER,
    AUTO,
}
