package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.flow.update

/**
 * Measures the download rate in bytes per second via
 * [XrayProbe.measureDownloadBytesPerSec], publishing the progress to the UI state.
 */
internal suspend fun VpnViewModel.measureDownloadBps(
    port: Int,
): Double = probe.measureDownloadBytesPerSec(port) { bytesPerSec, pct ->
    _uiState.update { s ->
        s.copy(
            speedTest = s.speedTest.copy(
                status = SpeedTestState.Status.DOWNLOAD,
                liveMbps = bytesPerSecToMbps(bytesPerSec),
                phaseProgress = pct,
            ),
        )
    }
}
