/*
 * Routes one device network status: OK runs monitorLoop, and any other status marks the watchdog
 * paused and publishes a RECOVERING status with a reason.
 */
package cloud.raldaza.app.vpn.watchdog

import cloud.raldaza.app.vpn.net.DeviceNetworkStatus
import kotlin.jvm.internal.Ref

internal suspend fun ConnectionWatchdog.onNetworkStatus(status: DeviceNetworkStatus, wasPaused: Ref.BooleanRef) {
    if (status == DeviceNetworkStatus.OK) {
        // Passes whether an earlier non-OK status was seen.
        monitorLoop(wasPaused.element)
    } else {
        // Written through the shared ref, so a later OK call sees it.
        wasPaused.element = true
        val s = when (status) {
            DeviceNetworkStatus.WEAK_CELLULAR -> "Слабый сигнал мобильной сети"
            DeviceNetworkStatus.WEAK_WIFI -> "Слабый сигнал Wi-Fi"
            else -> "Нет сети"
        }
        _status.value = ConnectionWatchdog.Status(ConnectionWatchdog.Phase.RECOVERING, s)
    }
}
