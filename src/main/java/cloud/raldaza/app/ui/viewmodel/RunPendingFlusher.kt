package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

private suspend fun VpnViewModel.runPendingFlusher(
    pendingLock: Mutex,
    pendingLatencies: java.util.HashMap<String, Long?>,
    pendingErrors: java.util.HashMap<String, String?>,
    selectedKey: String,
) {
    // Flushes pending results every 250 ms; only cancellation stops the loop.
    delay(250L)
    while (true) {
        flushPending(pendingLock, pendingLatencies, pendingErrors, selectedKey)
        delay(250L)
    }
}
