package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.flow.update

/**
 * Measures the upload rate in bytes per second via
 * [XrayProbe.measureUploadBytesPerSec], publishing the progress to the UI state.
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
