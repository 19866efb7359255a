/*
 * Stores subscriptions as one JSON array string in SharedPreferences. Each read of subscriptions
 * parses that string again. Every change goes through saveSubscriptions, which also passes the new
 * list to HealthReporter.sync. Subscriptions are identified by url.
 */
package cloud.raldaza.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.vpn.health.HealthReporter
import org.json.JSONArray

class SubscriptionRepository(val context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("raldaza_subscriptions", Context.MODE_PRIVATE)

    val subscriptions: List<Subscription> get() {
        val jsonStr = prefs.getString(KEY_SUBSCRIPTIONS, null) ?: return emptyList()
        // If the stored string is malformed, the JSONException propagates out of this getter.
        val array = JSONArray(jsonStr)
        return (0 until array.length()).map { Subscription.fromJson(array.getJSONObject(it)) }
    }

    fun saveSubscriptions(subscriptions: List<Subscription>) {
        val array = JSONArray()
        subscriptions.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_SUBSCRIPTIONS, array.toString()).apply()
        // Keep the health reporter in sync with the stored subscriptions.
        HealthReporter.sync(context, subscriptions)
    }

    fun upsertSubscription(subscription: Subscription) {
        val current = subscriptions
        // If no subscription has this url, index is -1 and getOrNull returns null.
        val index = current.indexOfFirst { it.url == subscription.url }
        val existing = current.getOrNull(index)
        val now = System.currentTimeMillis()
        // A subscription that is already stored keeps its own positive timestamp. If the stored
        // timestamp is 0, now is used, not the incoming value. A new subscription keeps its
        // incoming timestamp when that is positive. For example, existing 0 with incoming 500
        // gives now.
        val updated = subscription.copy(
            addedAtMillis = (existing ?: subscription).addedAtMillis.takeIf { it > 0L } ?: now,
        )
        // An existing entry is replaced in place, keeping its position, and a new one is appended
        // at the end.
        val replaced = if (index >= 0) {
            current.toMutableList().also { it[index] = updated }
        } else {
            current + updated
        }
        saveSubscriptions(replaced)
    }

    fun removeSubscription(url: String) {
        // If the url is unknown, the unchanged list is still saved and synced.
        val current = subscriptions.filter { it.url != url }
        saveSubscriptions(current)
    }

    fun getServers(): List<ServerConfig> {
        // Servers come back in subscription order.
        return subscriptions.flatMap { it.servers }
    }

    companion object {
        private const val KEY_SUBSCRIPTIONS = "subscriptions"
    }
}
