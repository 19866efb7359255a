/*
 * Holds a snapshot of the device's connectivity and reduces it to one DeviceNetworkStatus.
 * weakSignal feeds status, and probeStatus reuses status once the snapshot is initialized. The
 * defaults describe an uninitialized state with no network.
 */
package cloud.raldaza.app.vpn.net

data class DeviceNetwork(
    val transport: DeviceTransport = DeviceTransport.NONE,
    val hasInternet: Boolean = false,
    val hasNetwork: Boolean = false,
    val airplaneMode: Boolean = false,
    val signalLevel: Int = -1,
    val initialized: Boolean = false,
    val dnsServers: List<String> = emptyList(),
) {
    val weakSignal: Boolean
        get() =
            signalLevel in 0..1 &&
                (transport == DeviceTransport.WIFI || transport == DeviceTransport.CELLULAR)

    val status: DeviceNetworkStatus
        get() = when {
            // Checks run top to bottom, so airplane mode wins over a missing network, and a weak
            // signal only counts once a network exists. For example, airplaneMode with hasNetwork
            // true falls through to the signal checks.
            !initialized -> DeviceNetworkStatus.OK
            airplaneMode && !hasNetwork -> DeviceNetworkStatus.AIRPLANE
            !hasNetwork -> DeviceNetworkStatus.NO_INTERNET
            weakSignal && transport == DeviceTransport.WIFI -> DeviceNetworkStatus.WEAK_WIFI
            weakSignal && transport == DeviceTransport.CELLULAR -> DeviceNetworkStatus.WEAK_CELLULAR
            else -> DeviceNetworkStatus.OK
        }

    /**
     * Unlike status, an uninitialized snapshot counts as NO_INTERNET here.
     */
    val probeStatus: DeviceNetworkStatus
        get() = if (initialized) status else DeviceNetworkStatus.NO_INTERNET
}
