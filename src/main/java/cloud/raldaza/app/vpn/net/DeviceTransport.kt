/*
 * Names the link kinds DeviceNetwork tracks; weakSignal applies only to WIFI and CELLULAR.
 */
package cloud.raldaza.app.vpn.net

enum class DeviceTransport {
    NONE,
    WIFI,
    CELLULAR,
    OTHER,
}
