/*
 * Lists the outcomes that DeviceNetwork.status and probeStatus reduce a snapshot to.
 */
package cloud.raldaza.app.vpn.net

enum class DeviceNetworkStatus {
    OK,
    WEAK_WIFI,
    WEAK_CELLULAR,
    NO_INTERNET,
    AIRPLANE,
}
