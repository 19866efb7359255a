/*
 * Ends a debug trace run. It logs the outcome, disconnects, waits for the Disconnected state,
 * stops log capture, writes a report file and publishes the result into the UI state.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.DebugTraceReport
import kotlinx.coroutines.flow.update

internal suspend fun VpnViewModel.finishDebugTrace(
    context: Context,
    server: ServerConfig,
    outcome: DebugTraceReport.Outcome,
    config: String?,
    startedAt: Long,
    serverKey: String,
    serverName: String,
) {
    CoreLogStore.append("Debug trace: результат — $outcome")
    updateDebugStage("Останавливаем трейс")

    disconnect(context, singboxFixMode = false)
    // The trace is stopped only after Disconnected arrives, so log lines written during teardown
    // are still captured.
    awaitFirstDisconnected()
    val coreLog = CoreLogStore.stopTrace()
    // A null log from stopTrace is written as an empty string, so the report file is still
    // created.
    val coreLogOrEmpty = coreLog ?: ""
    val savedPath = writeDebugTraceFile(context, server, outcome, config, coreLogOrEmpty, startedAt)
    // Milliseconds become fractional seconds: 2500 ms elapsed gives 2.5.
    val elapsedSec = (System.currentTimeMillis() - startedAt) / 1000.0
    // After a user cancel, the file is still written but debugTrace resets to defaults instead of
    // reporting DONE.
    val traceState = if (debugCancelledByUser) {
        DebugTraceState()
    } else {
        DebugTraceState(
            status = DebugTraceState.Status.DONE,
            serverKey = serverKey,
            serverName = serverName,
            success = outcome is DebugTraceReport.Outcome.Connected,
            message = debugOutcomeMessage(outcome, elapsedSec, savedPath),
            filePath = savedPath,
        )
    }
    _uiState.update {
        it.copy(
            debugTrace = traceState,
        )
    }
}
