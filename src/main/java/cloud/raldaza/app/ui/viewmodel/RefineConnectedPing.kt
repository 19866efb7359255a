/*
 * After connecting, this measures latency through the local SOCKS port and takes the median of the
 * samples. It writes the result into UI state only while the state is still CONNECTED.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.net.NetworkMonitor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun VpnViewModel.refineConnectedPing(
    xdns: Boolean,
    socksPort: Int,
    connectedServerKey: String?,
) {
    val samples = mutableListOf<Long?>()
    // With xdns it takes one sample with a 25_000 timeout. Otherwise it takes three samples, 1 s
    // apart, each with an 8_000 timeout.
    val sampleCount = if (xdns) 1 else 3
    val timeout = if (xdns) 25_000 else 8_000
    repeat(sampleCount) { i ->
        if (!NetworkMonitor.canProbe(repository.context)) return
        if (i > 0) delay(1_000)
        // A failed check adds a null sample rather than aborting the loop.
        val ms = runCatching {
            probe.checkInternetViaSocks(uiState.value.checkUrl, socksPort, timeout)
        }.getOrNull()
        samples.add(ms)
    }
    val median = samples.medianSample() ?: return
    // The connection may have changed during the probes, so a result for a stale connection is
    // dropped.
    if (uiState.value.connectionState != ConnectionState.CONNECTED) return
    _uiState.update {
        it.copy(
            selectedServerPing = median,
            connectionPingStats = pingStatsOf(samples, measureJitter = !xdns),
            pingResults = connectedServerKey?.let { key -> it.pingResults + (key to median) }
                ?: it.pingResults,
        )
    }
}
