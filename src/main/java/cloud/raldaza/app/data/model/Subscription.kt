/*
 * Holds one subscription and converts it to and from an org.json object with matching keys. toJson
 * nests info and each server through their own toJson, and fromJson rebuilds them through matching
 * fromJson calls. pingKeysCache is never written, so a restored copy starts with it null.
 */
package cloud.raldaza.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A subscription: its link, title, DNS, the server configurations parsed from it
 * and the provider's subscription [info].
 */
data class Subscription(
    val url: String,
    val title: String = "",
    val dns: String = "8.8.8.8",
    val servers: List<ServerConfig> = emptyList(),
    val addedAtMillis: Long = 0L,
    /** Last time this subscription was updated. */
    val updatedAtMillis: Long = 0L,
    val info: SubscriptionInfo = SubscriptionInfo(),
) {
    /**
     * Cached ping keys for [servers].
     * Transient (not persisted, excluded from equals).
     */
    @Transient
    @Volatile
    var pingKeysCache: List<String>? = null

    /**
     * A renamed key here would make fromJson fall back to its default instead of failing.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("url", url)
        put("title", title)
        put("dns", dns)
        put("addedAtMillis", addedAtMillis)
        put("updatedAtMillis", updatedAtMillis)
        put("info", info.toJson())
        val arr = JSONArray()
        servers.forEach { arr.put(it.toJson()) }
        put("servers", arr)
    }

    companion object {
        fun fromJson(json: JSONObject): Subscription {
            // A missing servers array leaves the list empty, while a non-object element makes
            // getJSONObject throw.
            val arr = json.optJSONArray("servers")
            val list = buildList {
                if (arr != null) {
                    for (i in 0 until arr.length()) add(ServerConfig.fromJson(arr.getJSONObject(i)))
                }
            }
            // Absent fields take the constructor defaults, so a bare object gives an empty url and
            // dns 8.8.8.8.
            return Subscription(
                url = json.optString("url", ""),
                title = json.optString("title", ""),
                dns = json.optString("dns", "8.8.8.8"),
                servers = list,
                addedAtMillis = json.optLong("addedAtMillis", 0L),
                updatedAtMillis = json.optLong("updatedAtMillis", 0L),
                info = SubscriptionInfo.fromJson(json.optJSONObject("info")),
            )
        }
    }
}
