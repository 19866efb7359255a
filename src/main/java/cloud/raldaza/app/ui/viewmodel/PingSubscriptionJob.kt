package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.vpn.watchdog.WatchdogHolder

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Ping coroutine body of [VpnViewModel.pingSubscription].
 *
 * Marks the subscription as pinging, clears earlier results for its servers, runs the ping sweep
 * and pokes the watchdog. The subscription is unmarked afterwards if this job is still the one
 * registered for it.
 */
internal suspend fun VpnViewModel.pingSubscriptionJob(
    unique: List<IndexedValue<IndexedServer>>,
    st: VpnUiState,
    subscriptionUrl: String,
) {
    try {
        _uiState.update {
            // Stale latencies and errors for these servers are removed before the sweep, and the
            // selected ping too if it belongs here.
            val urlKeys = unique.map { idx -> idx.value.key }.toSet()
            it.copy(
                pingResults = it.pingResults - urlKeys,
                serverPingErrors = it.serverPingErrors - urlKeys,
                pingingSubscriptions = it.pingingSubscriptions + subscriptionUrl,
                selectedServerPing = if (it.selectedServerKey in urlKeys) null else it.selectedServerPing,
            )
        }

        coroutineScope {
            runPingSweep(
                targets = unique,
                model = this@pingSubscriptionJob,
                selectedKey = st.selectedServerKey,
                checkUrl = st.checkUrl,
                resolveExit = st.resolveExitOnPing,
            )
        }
        WatchdogHolder.ensureStarted(repository.context.applicationContext).poke("manual-ping")
    } finally {
        // Only the job still registered for this URL clears the entry and flag, so a newer job for
        // the same subscription keeps both.
        if (subscriptionPingJobs[subscriptionUrl] == coroutineContext[Job]) {
            subscriptionPingJobs.remove(subscriptionUrl)
            _uiState.update {
                it.copy(pingingSubscriptions = it.pingingSubscriptions - subscriptionUrl)
            }
        }
    }
}
