package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.flow.update

/**
 * Mede a taxa de download em bytes por segundo via
 * [XrayProbe.measureDownloadBytesPerSec], publicando o progresso no estado da UI.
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
