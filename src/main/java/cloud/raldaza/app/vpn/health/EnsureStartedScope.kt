package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.vpn.net.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal fun ensureStartedScope(app: Context): suspend CoroutineScope.() -> Unit = {
    if (!HealthReporter.prefs(app).contains("index")) {
        // Sync runs only while no "index" is stored, so the first report has an index to use.
        val subs = SubscriptionRepository(app).subscriptions
        HealthReporter.sync(app, subs)
    }
    NetworkMonitor.probeSessions(app).collectLatest(ensureStartedConnected(app))
}
