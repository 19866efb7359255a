/*
 * Immutable traffic snapshot; both history lists start as TRAFFIC_HISTORY_SIZE zeros, so a fresh
 * state already has full-length histories.
 */
package cloud.raldaza.app.ui.viewmodel

data class VpnTrafficState(
    val rxBytesPerSecond: Long = 0L,
    val txBytesPerSecond: Long = 0L,
    val rxTotalBytes: Long = 0L,
    val txTotalBytes: Long = 0L,
    val rxHistory: List<Long> = List(TRAFFIC_HISTORY_SIZE) { 0L },
    val txHistory: List<Long> = List(TRAFFIC_HISTORY_SIZE) { 0L }
)
