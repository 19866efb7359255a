package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.flow.update

/**
 * Mede a taxa de upload em bytes por segundo via
 * [XrayProbe.measureUploadBytesPerSec], publicando o progresso no estado da UI.
 */
internal suspend fun VpnViewModel.measureUploadBps(port: Int): Double {
    // Each callback sets status to UPLOAD with the live rate in Mbps and progress; update reruns
    // the copy if state changed meanwhile.
    return probe.measureUploadBytesPerSec(port) { bytesPerSec, progress ->
        _uiState.update { s ->
            s.copy(
                speedTest = s.speedTest.copy(
                    status = SpeedTestState.Status.UPLOAD,
                    liveMbps = bytesPerSecToMbps(bytesPerSec),
                    phaseProgress = progress,
                ),
            )
        }
    }
}
