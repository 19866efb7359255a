/*
 * Enumerates the network modes UNKNOWN, NORMAL and WHITELIST, in that order.
 */
package cloud.raldaza.app.vpn.net

enum class NetworkMode {
    UNKNOWN,
    NORMAL,
    WHITELIST,
}
