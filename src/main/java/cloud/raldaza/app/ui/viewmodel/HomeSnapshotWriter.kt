package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Subscription
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Persists the selected server, its subscription and the total server count as JSON under
 * home_snapshot.
 */
internal class HomeSnapshotWriter(private val viewModel: VpnViewModel) : suspend (Triple<Boolean, String?, List<Subscription>>) -> Unit {
    override suspend fun invoke(input: Triple<Boolean, String?, List<Subscription>>) {
        val (subsLoaded, selectedKey, subs) = input
        if (!subsLoaded) return // nothing to persist until subscriptions have loaded
        // Builds the JSON off the caller's thread. apply() writes to disk asynchronously.
        withContext(Dispatchers.Default) {
            // Find the selected server with indexOf per subscription (first hit).
            val selected = selectedKey?.let { key ->
                subs.firstNotNullOfOrNull { sub ->
                    val i = serverPingKeys(sub).indexOf(key)
                    // Relies on serverPingKeys(sub) lining up index-for-index with sub.servers.
                    if (i >= 0) sub to sub.servers[i] else null
                }
            }
            // count spans all subscriptions; for example, subscriptions with 3 and 5 servers give
            // 8.
            val snapshot = selected?.let { (sub, srv) ->
                JSONObject()
                    .put("key", selectedKey)
                    .put("server", srv.toJson())
                    // Store the subscription without its servers.
                    .put("subscription", sub.copy(servers = emptyList()).toJson())
                    .put("count", subs.sumOf { it.servers.size })
                    .toString()
            }
            // A null snapshot clears the stored one when no server is selected.
            viewModel.preferences.edit().putString("home_snapshot", snapshot).apply()
        }
    }
}
